/*
 * Holds a versioned set of aliases, phrases and commands; any field missing on decode becomes zero
 * or empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class VoiceTraining(
    val version: Int = 0,
    val aliases: List<TrainingAlias> = emptyList(),
    val phrases: List<TrainingPhrase> = emptyList(),
    val commands: List<TrainingCommand> = emptyList(),
)
