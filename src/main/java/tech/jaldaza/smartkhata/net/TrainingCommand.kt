/*
 * Serializable record of one spoken string, whose command and lang default to empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TrainingCommand(
    val spoken: String,
    val command: String = "",
    val lang: String = "",
)
