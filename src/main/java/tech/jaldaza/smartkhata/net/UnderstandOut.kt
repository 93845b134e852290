/*
 * Serializable reply holding a VoiceResultDto plus ok and source flags, each defaulting when
 * absent.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class UnderstandOut(
    val ok: Boolean = true,
    val source: String = "fallback",
    val result: VoiceResultDto = VoiceResultDto(),
)
