/*
 * Reverses one saved entry through the repository, then resets screen state: the saved marker
 * always, the amount and type only after a confirmed undo.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.Saved
import tech.jaldaza.smartkhata.voice.VoicePack

// Undoes the last saved entry; the form is only cleared when the undo succeeded.
internal class UndoSavedEntry(
    private val g: Graph,
    private val s: Saved,
    private val pack: VoicePack,
    private val savedState: MutableState<Saved?>,
    private val amountState: MutableState<String>,
    private val typeState: MutableState<String?>,
) {
    suspend operator fun invoke() {
                                // A false result skips the spoken confirmation and keeps the typed
                                // amount and type.
                                val ok = g.repo.undo(s.uuid)
                                if (ok) g.speaker.speak(pack.phrase("undo_done"))
                                // Cleared even when the undo fails.
                                savedState.value = null
                                if (ok) { amountState.value = ""; typeState.value = null }
                            }
}
