/*
 * Binds the voice turn request to the graph's shared client, whose call supplies the Api receiver.
 */
package tech.jaldaza.smartkhata.ui.screens

import okhttp3.MultipartBody
import okhttp3.RequestBody
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.VoiceTurnOut

// Runs the voice turn request through the shared API client.
internal class AudioTurnClientCall(
    private val g: Graph,
    private val part: MultipartBody.Part,
    private val metaBody: RequestBody,
) {
    /**
     * Here `this` is the receiver that the client's call provides.
     */
    suspend operator fun invoke(): VoiceTurnOut = g.client.call { VoiceTurnRequest(part, metaBody).invoke(this) }
}
