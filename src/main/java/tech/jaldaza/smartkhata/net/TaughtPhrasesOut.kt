/*
 * Serializable reply with a version string and optional phrases; absent JSON fields take these
 * defaults.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaughtPhrasesOut(
    @SerialName("up_to_date") val upToDate: Boolean = true,
    val version: String = "",
    val phrases: List<TaughtPhrase>? = null,
)
