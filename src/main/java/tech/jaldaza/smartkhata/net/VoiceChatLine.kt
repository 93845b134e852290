package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * One line of a voice-chat transcript: who said it and what was said.
 */
@Serializable
data class VoiceChatLine(
    val who: String = "user",
    val text: String = "",
)
