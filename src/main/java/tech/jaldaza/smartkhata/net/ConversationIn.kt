package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized with snake_case JSON field names. */
@Serializable
data class ConversationIn(
    @SerialName("session_key") val sessionKey: String,
    val lang: String = "hi",
    val outcome: String = "",
    @SerialName("final_type") val finalType: String = "",
    @SerialName("n_items") val nItems: Int = 0,
    @SerialName("item_names") val itemNames: List<String> = emptyList(),
    @SerialName("customer_name") val customerName: String = "",
    val corrections: List<String> = emptyList(),
    val turns: List<ConvTurnIn> = emptyList(),
)
