package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Request body for creating a customer; card_uid optionally links a card.
@Serializable
data class CustomerCreateIn(
    val name: String,
    val mobile: String = "",
    @SerialName("udhar_limit") val udharLimit: Long = 0L,
    @SerialName("client_uuid") val clientUuid: String,
    @SerialName("card_uid") val cardUid: String? = null,
    val email: String? = null
)
