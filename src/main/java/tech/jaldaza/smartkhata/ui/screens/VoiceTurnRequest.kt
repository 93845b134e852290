/*
 * Holds the audio part and metadata body of one voice turn and posts them together through the
 * given Api.
 */
package tech.jaldaza.smartkhata.ui.screens

import okhttp3.MultipartBody
import okhttp3.RequestBody
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.VoiceTurnOut

// Sends one recorded voice turn with its metadata to the API.
internal class VoiceTurnRequest(
    private val part: MultipartBody.Part,
    private val metaBody: RequestBody,
) {
    suspend operator fun invoke(api: Api): VoiceTurnOut = api.voiceTurn(part, metaBody)
}
