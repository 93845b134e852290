/*
 * Pairs an up_to_date flag with a version and optional training; missing fields decode as up to
 * date with no training.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceTrainingOut(
    @SerialName("up_to_date") val upToDate: Boolean = true,
    val version: Int = 0,
    val training: VoiceTraining? = null,
)
