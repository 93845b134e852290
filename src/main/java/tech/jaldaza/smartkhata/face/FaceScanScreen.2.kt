/*
 * Holds the face screen's event handlers as top-level functions that receive every piece of screen
 * state as parameters, plus the composables that open an enrolment capture dialog. While idle,
 * onMatchSample runs each live sample through the gallery and a streak count to choose between
 * opening a customer, arming an ask, or showing the hint. confirmAsk and dismissAsk then settle
 * the ask. The link handlers clear linkKey, linkStep and linkBag before calling backToLook, so a
 * later link flow starts with no leftover samples.
 */
package tech.jaldaza.smartkhata.face

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.voice.Listener

// Abandons the link flow in progress and returns to the idle look.
private fun cancelLink(
    linkBag: ArrayList<FloatArray>, hint: String,
    linkKey: MutableState<String?>, linkStep: MutableIntState,
    scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<Boolean>,
    held: MutableState<Boolean>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String?>,
    status: MutableState<String>, showCamera: MutableState<Boolean>
) {
    // Link state is cleared before backToLook runs, so a fresh link starts at step 0 with an empty
    // bag.
    linkKey.value = null
    linkStep.intValue = 0
    linkBag.clear()
    backToLook(
        scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera,
        hint
    )
}

// Enrols the captured samples under the customer being linked, unless they already
// belong to somebody else.
private fun onLinkCaptured(
    g: Graph, ctx: Context, scope: CoroutineScope,
    linkBag: ArrayList<FloatArray>, saved: String,
    linkKey: MutableState<String?>, status: MutableState<String>,
    linkName: MutableState<String>, linked: MutableState<Set<String>>,
    linkStep: MutableIntState,
    scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<Boolean>,
    held: MutableState<Boolean>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String?>,
    showCamera: MutableState<Boolean>,
    samples: List<FloatArray>
) {
    // On a clash the function returns before any reset, leaving linkBag, linkKey and linkStep
    // untouched. The link flow stays open and the status names the current owner.
    val clash = g.faces.ownerOfMany(samples, linkKey.value)
    if (clash != null) {
        status.value = ctx.getString(R.string.face_already, clash)
        return
    }
    // linkKey must be non-null here. The !! throws if a capture arrives with no link in progress.
    g.faces.enrollAll(linkKey.value!!, linkName.value, samples)
    // The linked set is re-read from the gallery after enrolment, so the UI reflects the new key
    // at once.
    linked.value = g.faces.linkedKeys()
    // Saving runs in a coroutine on scope, so the state reset below does not wait for it to
    // finish.
    scope.launch { g.faces.save() }
    linkBag.clear()
    linkKey.value = null
    linkStep.intValue = 0
    backToLook(
        scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera,
        saved
    )
}

// Turns an enrolment pacing hint into the status line.
private fun onEnrollHint(
    onlyHuman: String, comeCloser: String,
    status: MutableState<String>, h: EnrollPace.Hint
) {
    // Hints other than OBJECT and CLOSER leave the status line unchanged.
    when (h) {
        EnrollPace.Hint.OBJECT -> status.value = onlyHuman
        EnrollPace.Hint.CLOSER -> status.value = comeCloser
        else -> Unit
    }
}

// Matches one live sample against the gallery while idle: opens the customer on a
// steady confident match, asks on an ambiguous one, otherwise shows the idle hint.
private fun onMatchSample(
    g: Graph, hint: String, ctx: Context,
    openKey: MutableState<String?>, phase: MutableState<FacePhase>,
    streakKey: MutableState<String?>, streakN: MutableIntState,
    arming: AtomicBoolean, scanning: AtomicBoolean, scope: CoroutineScope,
    opening: String, showCamera: MutableState<Boolean>,
    status: MutableState<String>, held: MutableState<Boolean>,
    ask: MutableState<Boolean>, askSample: MutableState<FloatArray?>,
    sample: FloatArray
) {
    // Samples are ignored entirely while a customer is open or the phase is anything but LOOK.
    if (openKey.value == null && phase.value == FacePhase.LOOK) {
        try {
            val hit = g.faces.peek(sample)
            // The streak is derived from the previous key and count and the new hit's key, which
            // is null when nothing matched.
            val newStreak = FaceAsk.streak(streakKey.value, streakN.intValue, hit?.customerKey)
            // State is written only when the pair actually changed, which avoids needless state
            // writes for every sample.
            if (newStreak.first != streakKey.value || newStreak.second != streakN.intValue) {
                streakKey.value = newStreak.first
                streakN.intValue = newStreak.second
            }
            // The same confirm setting feeds both openNow and askNow, so it shapes both the open
            // and the ask thresholds.
            val confirmName = g.prefs.faceConfirmOn
            if (hit != null && FaceAsk.openNow(
                    confirmName, hit.score, hit.gap, newStreak.second
                )
            ) {
                // Only a clean match is learned back into the gallery.
                if (hit.score >= 0.80f) runCatching { g.faces.learnSample(hit.customerKey, sample, false) }
                openAfterCamera(
                    arming, scanning, scope, opening, showCamera, status,
                    openKey, hit.customerKey
                )
            } else if (hit != null && phase.value == FacePhase.LOOK &&
                FaceAsk.askNow(confirmName, hit.score, hit.gap, newStreak.second)
            ) {
                // If matches returns nothing, the single peek hit is used, so the ask always has
                // at least one candidate.
                val candidates = g.faces.matches(sample).ifEmpty { listOf(hit) }
                armAsk(
                    arming, scanning, g, scope, status, showCamera, openKey, held,
                    ask, askSample, phase, candidates, sample.copyOf()
                )
            } else if (hit == null && status.value.isEmpty()) {
                // The hint is written only into an empty status, so an existing message is not
                // overwritten.
                status.value = hint
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed: this sample is dropped and the next one is tried
            // normally.
            CrashLog.log(ctx, "face match", e)
        }
        return
    }
}

// The customer picked an answer to the ask: stop listening and open them.
private fun confirmAsk(
    listener: Listener, h: FaceGallery.Hit, opening: String,
    askSample: MutableState<FloatArray?>, g: Graph,
    status: MutableState<String>, openKey: MutableState<String?>
) {
    // Listening stops before the customer opens.
    listener.cancel()
    // Learning needs score >= 0.8. A 0.79 pick still opens the customer but adds nothing to the
    // gallery. Here the flag passed is true, where onMatchSample passes false.
    if (h.score >= 0.8f) {
        val sample = askSample.value
        if (sample != null) {
            g.faces.learnSample(h.customerKey, sample, true)
        }
    }
    status.value = opening
    // Once openKey is set, onMatchSample ignores further samples until it is cleared.
    openKey.value = h.customerKey
}

/**
 * Returns to idle with the idle hint. Unlike closeLink and cancelLink, it leaves linkKey, linkStep
 * and linkBag as they are.
 */
private fun dismissAsk(
    hint: String, scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<Boolean>,
    held: MutableState<Boolean>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String?>,
    status: MutableState<String>, showCamera: MutableState<Boolean>
) {
    backToLook(
        scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera,
        hint
    )
}

/**
 * Performs the same resets as cancelLink: link key, step and sample bag cleared, then back to the
 * idle look with the hint.
 */
private fun closeLink(
    linkBag: ArrayList<FloatArray>, hint: String,
    linkKey: MutableState<String?>, linkStep: MutableIntState,
    scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<Boolean>,
    held: MutableState<Boolean>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String?>,
    status: MutableState<String>, showCamera: MutableState<Boolean>
) {
    linkKey.value = null
    linkStep.intValue = 0
    linkBag.clear()
    backToLook(
        scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera,
        hint
    )
}

// A full-width button that opens a face capture session and hands the samples on.
@Composable
fun FaceCapture(onReady: (List<FloatArray>) -> Unit) {
    // The flag survives recomposition. Both session callbacks set it false, so the dialog closes
    // before onReady receives the samples.
    var open by remember { mutableStateOf(false) }
    Button(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text("+", style = MaterialTheme.typography.labelLarge)
    }
    if (open) {
        FaceCaptureSession(
            onCancel = { open = false },
            onDone = { samples -> open = false; onReady(samples) }
        )
    }
}

// Full-screen dialog hosting the face enrolment capture.
@Composable
fun FaceCaptureSession(
    onCancel: () -> Unit,
    onDone: (List<FloatArray>) -> Unit
) {
    // Taps outside do not dismiss the dialog. Dismiss requests such as back still reach onCancel
    // through onDismissRequest. With the platform width off, the black surface can fill the
    // screen.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            // Done and cancel are forwarded straight through, so FaceEnroll's result reaches
            // FaceCapture's callbacks unchanged.
            FaceEnroll(
                startFront = false,
                full = true,
                onCancel = onCancel,
                onDone = onDone
            )
        }
    }
}
