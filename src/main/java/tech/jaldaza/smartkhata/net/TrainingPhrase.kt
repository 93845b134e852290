/*
 * Serializable record of one spoken string, whose intent and lang default to empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TrainingPhrase(
    val spoken: String,
    val intent: String = "",
    val lang: String = "",
)
