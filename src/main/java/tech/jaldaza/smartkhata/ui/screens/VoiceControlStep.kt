/*
 * Advances the voice session by one recorded turn. It reserves an index from a counter shared by
 * reference, then hands that index, the duration in ms and all the session state to audioTurn.
 * Because the counter is an IntRef, every step built with the same ref draws from one sequence.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.voice.AudioCapture

// Runs one audio turn of the session; each turn takes the next audio index.
internal class VoiceControlStep(
    private val sessionKey: String,
    private val audioIdx: Ref.IntRef,
    private val audioCap: AudioCapture,
    private val vaPhase: MutableState<VoiceController.Phase>,
    private val vaListening: MutableState<Boolean>,
    private val g: Graph,
    private val flow: VoiceFlow,
    private val customer: CustomerEntity,
    private val chats: SnapshotStateList<VoiceController.Chat>,
    private val ctx: Context,
) {
    suspend operator fun invoke(ms: Long): VoiceController.AudioResult {
                                // Post-increment returns the old value: if element is 3, this turn
                                // uses 3 and the next gets 4.
                                val i = audioIdx.element++
                                return audioTurn(audioCap, vaPhase, vaListening, g, flow, customer,
                                    chats, ctx, sessionKey, i, ms)
                            }
}
