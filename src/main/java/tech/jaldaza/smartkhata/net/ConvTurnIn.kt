package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One conversation turn; only [idx] is required, the rest default to empty or zero. */
@Serializable
data class ConvTurnIn(
    val idx: Int,
    val stage: String = "",
    val source: String = "",
    @SerialName("device_text") val deviceText: String = "",
    val transcript: String = "",
    val intent: String = "",
    val action: String = "",
    @SerialName("app_reply") val appReply: String = "",
    @SerialName("turn_id") val turnId: String = "",
    val tokens: Int = 0,
    @SerialName("audio_ms") val audioMs: Long = 0,
    @SerialName("phrase_action") val phraseAction: String = ""
)
