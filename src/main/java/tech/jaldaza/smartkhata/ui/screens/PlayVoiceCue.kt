/*
 * Plays the cue that comes before a voice capture. When both voice and the beep cue are on, it
 * posts and speaks a prompt for the chosen language, then beeps; otherwise it only pauses briefly.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.Announce
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.voice.Beep

private suspend fun playVoiceCue(
    graph: Graph,
    activeCtl: Array<VoiceController?>,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    chatSay: (SnapshotStateList<VoiceController.Chat>, String) -> Unit
) {
    if (graph.prefs.voiceOn && graph.prefs.beepCueOn) {
        val cue = Announce.afterBeep(Languages.byCode(graph.prefs.voiceLang).code)
        chatSay(transcript, cue)
        // Only the controller in slot 0 records the cue, and its prompt list stays at eight or
        // fewer because the oldest entry is dropped first.
        activeCtl[0]?.let { ctl ->
            ctl.prompts?.let { p ->
                if (p.size >= 8) p.removeFirst(); p.add(cue)
            }
        }
        graph.speaker.speakAwait(cue)
        delay(220)
        Beep.play()
        delay(720)
    } else {
        delay(400)
    }
}
