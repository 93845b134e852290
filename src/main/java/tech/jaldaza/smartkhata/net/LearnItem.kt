package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * A training entry: a spoken form and the item name it stands for.
 */
@Serializable
data class LearnItem(
    val spoken: String = "",  // how the user says it
    val name: String = "",    // item name
)
