/*
 * Ends a customer switch as abandoned: it marks the shared outcome, then shows and speaks the
 * locked-room message.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.core.VoiceFlow

private suspend fun abandonVoiceSwitch(
    st: VoiceFlow.Step.SwitchCustomer,
    outcome: Ref.ObjectRef<String>,
    roomLocked: String,
    graph: Graph,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    chatSay: (SnapshotStateList<VoiceController.Chat>, String) -> Unit
) {
    // Written through the Ref so the caller sees the result after this returns.
    outcome.element = "abandoned"
    chatSay(transcript, roomLocked)
    graph.speaker.speakAwait(roomLocked)
}
