/*
 * Serializable request body pairing a status string with an optional note.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class ResolveIn(val status: String, val note: String = "")
