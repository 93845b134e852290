/*
 * Sends the current voice state and the text of at most the first five heard results to the
 * understanding endpoint, and returns its reply.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.UnderstandIn
import tech.jaldaza.smartkhata.net.UnderstandOut
import tech.jaldaza.smartkhata.net.VoiceStateDto

internal suspend fun Api.understandVoice(
    dto: VoiceStateDto,
    heard: List<VoiceFlow.Heard>,
): UnderstandOut = voiceUnderstand(
    UnderstandIn(dto, heard.map { it.text }.take(5)),
)
