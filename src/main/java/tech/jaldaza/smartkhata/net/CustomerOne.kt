package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

// A single customer plus its card, when one is present.
@Serializable
data class CustomerOne(
    val customer: CustomerOut,
    val card: CardOut? = null
)
