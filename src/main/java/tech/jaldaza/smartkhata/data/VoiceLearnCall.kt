/*
 * Wraps one voice-learning request as a suspend function that sends it through the given Api and
 * returns its Ok result.
 */
package tech.jaldaza.smartkhata.data

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.Ok
import tech.jaldaza.smartkhata.net.VoiceLearnIn

internal class VoiceLearnCall(private val sample: VoiceLearnIn) : suspend (Api) -> Ok {
    override suspend operator fun invoke(api: Api): Ok = api.voiceLearn(sample)
}
