/*
 * Supports a face enrollment screen. Thin read and write wrappers expose Compose state holders for
 * permission, step, camera facing, hint and wanted direction. Two callbacks update that state from
 * EnrollPace, one when it reports a hint and one when a sample is captured, and a third hands the
 * collected samples to the caller. Pose directions map to string resources, sayFace gates voice
 * prompts on preferences, and KeepAwake holds the display on at full brightness while composed.
 */
package tech.jaldaza.smartkhata.face

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Announce

private fun readGranted(granted: MutableState<Boolean>): Boolean = granted.value

private fun writeGranted(granted: MutableState<Boolean>, value: Boolean) { granted.value = value }

private fun readStep(step: MutableIntState): Int = step.intValue

private fun writeStep(step: MutableIntState, value: Int) { step.intValue = value }

private fun readFront(front: MutableState<Boolean>): Boolean = front.value

private fun writeFront(front: MutableState<Boolean>, value: Boolean) { front.value = value }

private fun readHint(hint: MutableState<EnrollPace.Hint>): EnrollPace.Hint = hint.value

private fun writeHint(hint: MutableState<EnrollPace.Hint>, value: EnrollPace.Hint) { hint.value = value }

private fun readWant(want: MutableState<EnrollPace.Dir>): EnrollPace.Dir = want.value

private fun writeWant(want: MutableState<EnrollPace.Dir>, value: EnrollPace.Dir) { want.value = value }

/**
 * Does nothing when graph is null. It speaks only when both voice and face announcements are
 * enabled, and skips any line Announce.face returns blank.
 */
private fun sayFace(graph: Graph?, key: String) {
    graph ?: return
    if (graph.prefs.voiceOn && graph.prefs.faceAnnounceOn) {
        val line = Announce.face(graph.prefs.voiceLang, key)
        if (line.isNotBlank()) graph.speaker.speak(line)
    }
}

private fun onHintChanged(
    pace: EnrollPace,
    hint: MutableState<EnrollPace.Hint>,
    want: MutableState<EnrollPace.Dir>,
    it: EnrollPace.Hint,
) {
    // The hint is stored first, then the wanted direction is re-read from pace so both reflect its
    // current state.
    hint.value = it; want.value = pace.wanted()
}

private fun onSampleTaken(
    bag: ArrayList<FloatArray>,
    pace: EnrollPace,
    step: MutableIntState,
    want: MutableState<EnrollPace.Dir>,
    hint: MutableState<EnrollPace.Hint>,
    sample: FloatArray,
) {
    // Copying means later writes to the passed array cannot alter the stored sample.
    bag.add(sample.copyOf())
    // The step always equals the number of samples collected, so after the third capture it is 3.
    step.intValue = bag.size
    want.value = pace.wanted()
    // Each capture resets the hint to HOLD until pace reports a new one.
    hint.value = EnrollPace.Hint.HOLD
}

private fun onAllDone(onDone: (List<FloatArray>) -> Unit, bag: ArrayList<FloatArray>) {
    // toList hands over a snapshot, so further adds to bag do not change the list onDone received.
    onDone(bag.toList())
}

private fun facePoses() = listOf(R.string.face_pose_center, R.string.face_pose_left,
    R.string.face_pose_right, R.string.face_pose_up, R.string.face_pose_down)

private fun poseLine(dir: EnrollPace.Dir) = when (dir) {
    EnrollPace.Dir.CENTER -> R.string.face_pose_center
    EnrollPace.Dir.LEFT -> R.string.face_pose_left
    EnrollPace.Dir.RIGHT -> R.string.face_pose_right
    EnrollPace.Dir.UP -> R.string.face_pose_up
    EnrollPace.Dir.DOWN -> R.string.face_pose_down
}

/**
 * Keeps the screen on at full brightness while shown, for the hosting dialog window (if any) and
 * the activity window, and puts the previous brightness back when disposed.
 */
@Composable
private fun KeepAwake() {
    val view = LocalView.current
    DisposableEffect(Unit) {
        // Unwraps ContextWrapper layers until an Activity is found, or returns null when the chain
        // ends without one.
        fun Context.activity(): Activity? {
            var c: Context? = this
            while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
            return null
        }
        // The dialog window, if any, is added before the activity window, and oldBrightness below
        // keeps the same indices for restoring.
        val windows = buildList {
            (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.let { add(it.window) }
            view.context.activity()?.let { add(it.window) }
        }
        // Captured before any change so dispose can restore each window's own value by index.
        val oldBrightness = windows.map { it.attributes.screenBrightness }
        val activityWindow = view.context.activity()?.window
        windows.forEach { w ->
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Attributes are reassigned rather than only mutated so the window applies the new
            // brightness.
            w.attributes = w.attributes.apply { screenBrightness = 1f }
        }
        onDispose {
            windows.forEachIndexed { i, w ->
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                w.attributes = w.attributes.apply { screenBrightness = oldBrightness[i] }
            }
            activityWindow?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
