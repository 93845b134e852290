/*
 * Describes one voice turn as JSON-serializable data, keyed by session and turn index.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing device_text and audio_ms fields decode as an empty string and zero.
 */
@Serializable
data class VoiceTurnMeta(
    @SerialName("session_key") val sessionKey: String,
    val idx: Int,
    val state: VoiceStateDto,
    @SerialName("device_text") val deviceText: String = "",
    @SerialName("audio_ms") val audioMs: Long = 0,
)
