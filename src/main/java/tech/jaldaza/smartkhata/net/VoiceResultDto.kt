package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of interpreting a voice utterance.
 *
 * Every field has a default, so a partial payload still decodes into a
 * constructible value.
 */
@Serializable
data class VoiceResultDto(
    val intent: String = "unclear",
    val items: List<VoiceItemDto> = emptyList(),
    @SerialName("amount_paise") val amountPaise: Long = 0L,
    @SerialName("target_item") val targetItem: String = "",
    @SerialName("customer_name") val customerName: String = "",
)
