/*
 * Cleanup handle returned from a Compose disposable effect that tears down voice resources in a
 * fixed order.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.voice.Listener

/**
 * The job is read from its state at dispose time, so the current job is cancelled, or none if the
 * state is null.
 */
public class VoiceDisposeEffect(
    private val listener: Listener,
    private val g: Graph,
    private val vaJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel the running voice job, release the listener and
        // stop the speaker when the screen leaves composition.
        vaJobState.value?.cancel()
        listener.destroy()
        g.speaker.stop()
    }
}
