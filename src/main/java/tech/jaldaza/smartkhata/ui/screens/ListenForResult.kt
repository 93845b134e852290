/*
 * Runs one timed voice listen and keeps the listening flag true only for as long as it runs.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.voice.Listener

// Flips the orb to listening, asks the test hook (if any) and otherwise the recorder, then flips back.
private suspend fun listenForResult(
    listener: Listener,
    voiceLocale: String,
    vaListening: MutableState<Boolean>,
    ms: Long
): ListenResult? {
    vaListening.setValue(true)
    // The finally clears the flag even on an exception or cancellation, and a hook that returns
    // null also falls through to the listener.
    return try { VoiceTestHooks.listen?.invoke(ms) ?: listener.listenResult(voiceLocale, ms) } finally { vaListening.setValue(false) }
}
