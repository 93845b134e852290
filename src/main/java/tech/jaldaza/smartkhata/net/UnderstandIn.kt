/*
 * Serializable input pairing a VoiceStateDto with transcripts; both fields are required.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class UnderstandIn(val state: VoiceStateDto, val transcripts: List<String>)
