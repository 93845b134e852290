/*
 * Wraps a training fetch for the given local value as a suspend function of Api that returns
 * VoiceTrainingOut.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.VoiceTrainingOut

internal class VoiceTrainingFetch(private val local: Int) : suspend (Api) -> VoiceTrainingOut {
    override suspend operator fun invoke(api: Api): VoiceTrainingOut = api.voiceTraining(local)
}
