/*
 * Sends a resolve request for one dispute, built from the dispute's id and a shared note state.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.DisputeOut
import tech.jaldaza.smartkhata.net.Ok
import tech.jaldaza.smartkhata.net.ResolveIn

/**
 * Marks a dispute as resolved through the API, sending the current note.
 */
class ResolveDisputeCall(
    private val d: DisputeOut,
    private val note: MutableState<String>,
) {
    /**
     * The note is read when call runs, not at construction, so the latest edit is sent.
     */
    suspend fun call(api: Api): Ok = api.resolveDispute(d.id, ResolveIn("resolved", note.value))
}
