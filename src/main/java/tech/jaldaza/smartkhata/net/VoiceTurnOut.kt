/*
 * Holds the outcome of one voice turn as JSON-serializable data.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes with ok true, source "fallback" and
 * an empty result.
 */
@Serializable
data class VoiceTurnOut(
    val ok: Boolean = true,
    val source: String = "fallback",
    val transcript: String = "",
    val result: VoiceTurnResult = VoiceTurnResult(),
    @SerialName("turn_id") val turnId: String = "",
    val tokens: Int = 0,
)
