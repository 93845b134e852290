/*
 * Describes one serializable payload of raw text plus its language, type and lists of items,
 * intents, commands and phrases.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that omits any key still decodes.
 */
@Serializable
data class VoiceLearnIn(
    @SerialName("raw_text") val rawText: String = "",
    val language: String = "hi",
    val type: String = "UDHAR",
    val items: List<LearnItem> = emptyList(),
    val intents: List<String> = emptyList(),
    val commands: List<LearnCmd> = emptyList(),
    val phrases: List<LearnPhrase> = emptyList(),
)
