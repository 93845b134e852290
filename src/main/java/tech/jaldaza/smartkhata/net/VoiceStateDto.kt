/*
 * Holds a voice conversation's state as exchanged in JSON, with snake_case keys mapped to the
 * Kotlin property names.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only stage must be present when decoding; absent keys become empty strings or lists, and
 * language becomes "hi".
 */
@Serializable
data class VoiceStateDto(
    val stage: String,
    @SerialName("customer_name") val customerName: String = "",
    val language: String = "hi",
    @SerialName("pending_item") val pendingItem: String = "",
    val items: List<VoiceItemDto> = emptyList(),
    val history: List<VoiceChatLine> = emptyList(),
)
