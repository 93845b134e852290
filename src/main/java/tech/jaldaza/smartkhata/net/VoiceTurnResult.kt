/*
 * Holds one decoded voice turn: intent, items, paise amounts, and target item and customer names.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode to "unclear", an empty list or string, or zero.
 */
@Serializable
data class VoiceTurnResult(
    val intent: String = "unclear",
    val items: List<VoiceItemDto> = emptyList(),
    @SerialName("amount_paise") val amountPaise: Long = 0,
    @SerialName("target_item") val targetItem: String = "",
    @SerialName("customer_name") val customerName: String = "",
    @SerialName("total_paise") val totalPaise: Long = 0,
)
