/*
 * Keeps the scan, ask and open flows of the face-scan screen in order through two shared flags,
 * scanning and arming, plus Compose state passed in by the caller. Both armAsk and openAfterCamera
 * claim arming before they do anything, so only one of them can act per scan. Each then clears
 * scanning and hides the camera after a short delay. Only backToLook releases arming and resumes
 * scanning, returning the screen to the look phase.
 */
package tech.jaldaza.smartkhata.face

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Size
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Announce
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.ListenStatus
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.voice.Listener

// Top-level helpers of the face-scan screen: small accessors for its Compose state,
// plus the flows that return to the look phase, open the next screen after the camera
// closes, and arm the ask once candidates are found.

// ── mutable state helpers for the top-level funs (kept outside the composable) ──
private fun grantedValue(s: MutableState<Boolean>) = s.value
private fun setGranted(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setLinkKey(s: MutableState<String?>, v: String?) { s.value = v }
private fun linkKeyValue(s: MutableState<String?>) = s.value
private fun linkNameValue(s: MutableState<String>) = s.value
internal fun setLinkName(s: MutableState<String>, v: String) { s.value = v }
/**
 * Int state is read and written through intValue, the unboxed accessor of MutableIntState, rather
 * than value.
 */
private fun linkStepValue(s: MutableIntState) = s.intValue
internal fun setLinkStep(s: MutableIntState, v: Int) { s.intValue = v }
internal fun linkedValue(s: MutableState<Set<String>>) = s.value
private fun setLinked(s: MutableState<Set<String>>, v: Set<String>) { s.value = v }
private fun peopleValue(s: MutableState<List<CustomerEntity>>) = s.value
private fun setPeople(s: MutableState<List<CustomerEntity>>, v: List<CustomerEntity>) { s.value = v }
private fun frontCamValue(s: MutableState<Boolean>) = s.value
private fun setFrontCam(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun phaseValue(s: MutableState<FacePhase>) = s.value
private fun setPhase(s: MutableState<FacePhase>, v: FacePhase) { s.value = v }
private fun askValue(s: MutableState<FaceGallery.Hit?>) = s.value
private fun setAsk(s: MutableState<FaceGallery.Hit?>, v: FaceGallery.Hit?) { s.value = v }
private fun heldValue(s: MutableState<List<FaceGallery.Hit>>) = s.value
private fun setHeld(s: MutableState<List<FaceGallery.Hit>>, v: List<FaceGallery.Hit>) { s.value = v }
private fun askSampleValue(s: MutableState<FloatArray?>) = s.value
private fun setAskSample(s: MutableState<FloatArray?>, v: FloatArray?) { s.value = v }
private fun statusValue(s: MutableState<String>) = s.value
private fun setStatus(s: MutableState<String>, v: String) { s.value = v }
private fun streakNValue(s: MutableIntState) = s.intValue
private fun setStreakN(s: MutableIntState, v: Int) { s.intValue = v }
private fun streakKeyValue(s: MutableState<String>) = s.value
private fun setStreakKey(s: MutableState<String>, v: String) { s.value = v }
private fun openKeyValue(s: MutableState<String?>) = s.value
private fun setOpenKey(s: MutableState<String?>, v: String?) { s.value = v }
private fun showCameraValue(s: MutableState<Boolean>) = s.value
private fun setShowCamera(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Cancel an in-progress Ask: drop back to scanning without opening anything.
private fun backToLook(
    scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String>,
    status: MutableState<String>, showCamera: MutableState<Boolean>,
    line: String,
) {
    // Clearing the held list, ask sample and streak means the next match streak counts up from
    // zero with no leftover candidate.
    phase.value = FacePhase.LOOK; ask.value = null; held.value = emptyList()
    askSample.value = null; streakN.intValue = 0; streakKey.value = ""
    status.value = line; showCamera.value = true
    // The flags are reset last, after the state fields. Clearing arming is what lets armAsk or
    // openAfterCamera claim the flow again.
    scanning.set(true); arming.set(false)
}

// Stop scanning, lift the camera, then show the opening line and set the key to open.
private fun openAfterCamera(
    arming: AtomicBoolean, scanning: AtomicBoolean, scope: CoroutineScope,
    opening: String, showCamera: MutableState<Boolean>,
    status: MutableState<String>, openKey: MutableState<String?>, key: String,
) {
    // If arming is already true, because an ask or an open is in progress, the call returns here
    // and leaves every state value untouched.
    if (!arming.compareAndSet(false, true)) return
    scanning.set(false)
    scope.launch {
        // The camera is hidden 600 ms after the call, and the status and key follow 500 ms later,
        // so the key is set about 1100 ms in.
        delay(600); showCamera.value = false; delay(500)   // let the card show, then lift
        status.value = opening
        // The key is written last. armAsk's delayed block checks it and backs off when an open is
        // already pending.
        openKey.value = key
    }
}

// Candidates were found: stop scanning, show the ask line, lift the camera, then hold
// the candidates and switch to the ask phase with the first one asked, unless an open
// is already pending. Does nothing when there are no candidates or an ask is already armed.
private fun armAsk(
    arming: AtomicBoolean, scanning: AtomicBoolean, g: Graph, scope: CoroutineScope,
    status: MutableState<String>, showCamera: MutableState<Boolean>,
    openKey: MutableState<String?>, held: MutableState<List<FaceGallery.Hit>>,
    ask: MutableState<FaceGallery.Hit?>, askSample: MutableState<FloatArray?>,
    phase: MutableState<FacePhase>, cands: List<FaceGallery.Hit>,
    sample: FloatArray,
) {
    // An empty candidate list returns before the compareAndSet, so arming stays free for a later
    // call.
    if (cands.isEmpty() || !arming.compareAndSet(false, true)) return
    scanning.set(false)
    // Any voice language other than "en" selects the non-English wording for the ask line.
    val nonEnglish = g.prefs.voiceLang != "en"
    val names = cands.map { it.name }
    // The ask line is shown at once, before the delays, while the camera is still visible.
    status.value = FaceWords.askLine(nonEnglish, names)
    scope.launch {
        delay(600); showCamera.value = false; delay(500)   // camera lifts, then the decision appears
        // If openAfterCamera set a key during the 1100 ms wait, the open takes precedence and no
        // ask state is written.
        if (openKeyValue(openKey) != null) return@launch
        held.value = cands
        // All candidates are held, but only the first is put to the user. For example, with three
        // candidates, ask gets the first and held keeps all three.
        ask.value = cands.first()
        askSample.value = sample
        // The phase switches last, so anything shown for ASK already sees the held list, the asked
        // hit and the sample.
        phase.value = FacePhase.ASK
    }
}

/*
 * Holds the face screen's event handlers as top-level functions that receive every piece of screen
 * state as parameters, plus the composables that open an enrolment capture dialog. While idle,
 * onMatchSample runs each live sample through the gallery and a streak count to choose between
 * opening a customer, arming an ask, or showing the hint. confirmAsk and dismissAsk then settle
 * the ask. The link handlers clear linkKey, linkStep and linkBag before calling backToLook, so a
 * later link flow starts with no leftover samples.
 */
// Abandons the link flow in progress and returns to the idle look.
private fun cancelLink(
    linkBag: ArrayList<FloatArray>, hint: String,
    linkKey: MutableState<String?>, linkStep: MutableIntState,
    scanning: AtomicBoolean, arming: AtomicBoolean,
    phase: MutableState<FacePhase>, ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String>,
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
    phase: MutableState<FacePhase>, ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String>,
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
    // The push to the server runs in a coroutine on scope, so the state reset below does not wait
    // for it to finish; a failed push stays dirty for the next sync.
    scope.launch { runCatching { g.faceSync.sync() } }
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
    streakKey: MutableState<String>, streakN: MutableIntState,
    arming: AtomicBoolean, scanning: AtomicBoolean, scope: CoroutineScope,
    opening: String, showCamera: MutableState<Boolean>,
    status: MutableState<String>, held: MutableState<List<FaceGallery.Hit>>,
    ask: MutableState<FaceGallery.Hit?>, askSample: MutableState<FloatArray?>,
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
                if (hit.score >= FaceAsk.LEARN_SCORE) runCatching { g.faces.learnSample(hit.customerKey, sample, false) }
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
    if (h.score >= FaceAsk.LEARN_SCORE) {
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
    phase: MutableState<FacePhase>, ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String>,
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
    phase: MutableState<FacePhase>, ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>, askSample: MutableState<FloatArray?>,
    streakN: MutableIntState, streakKey: MutableState<String>,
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

/**
 * The guidance state resets to these defaults each time the camera is switched.
 */
private val DEFAULT_HINT = EnrollPace.Hint.HOLD

private val DEFAULT_WANT = EnrollPace.Dir.CENTER

@Composable
private fun FaceEnroll(
    startFront: Boolean = true,
    full: Boolean = false,
    onCancel: (() -> Unit)? = null,
    onDone: (List<FloatArray>) -> Unit,
) {
    val ctx = LocalContext.current
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val askPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asks for camera permission once, on first composition, if it is not already granted.
    LaunchedEffect(Unit) { if (!granted) askPerm.launch(Manifest.permission.CAMERA) }

    // The pose count sets how many frames are needed, how many dots are drawn, and when capture is
    // complete.
    val poses = facePoses()
    // Not keyed on front, so frames and step survive a camera switch; with five poses, flipping
    // after three keeps those three frames.
    val bag = remember { ArrayList<FloatArray>() }
    val step = remember { mutableIntStateOf(0) }
    var front by remember { mutableStateOf(startFront) }
    // Pose guidance starts over whenever the camera is switched.
    val hint = remember(front) { mutableStateOf(DEFAULT_HINT) }
    val want = remember(front) { mutableStateOf(DEFAULT_WANT) }

    val hold = stringResource(R.string.face_hold_still)
    val turn = stringResource(R.string.face_turn_more)
    val closer = stringResource(R.string.face_closer)
    val onlyHuman = stringResource(R.string.face_only_human)
    val done = stringResource(R.string.face_pose_done)
    // A fresh EnrollPace is built for the new camera, while the frames and step already collected
    // are kept.
    val pace = remember(front) { EnrollPace(poses.size) }

    // Speak the wanted direction (or completion) whenever the step, direction or permission changes.
    val graph = (ctx.applicationContext as? App)?.graph
    // Re-runs when step, want or permission changes and speaks either "done" or the direction name
    // in lower case, for example CENTER as "center".
    LaunchedEffect(step.intValue, want.value, granted) {
        if (!granted) return@LaunchedEffect
        sayFace(graph, if (step.intValue >= poses.size) "done" else want.value.name.lowercase(Locale.ROOT))
    }
    // Single-element arrays are used as mutable holders that survive recomposition, and writing to
    // them does not trigger one.
    val lastFaceCue = remember { longArrayOf(0L) }
    val lastFaceCueKey = remember { arrayOf("") }
    // Corrective hints are spoken after a short settle, and the same cue at most every 4.5 s.
    LaunchedEffect(hint.value, step.intValue, granted) {
        if (!granted || step.intValue >= poses.size) return@LaunchedEffect
        // Only TURN, CLOSER and OBJECT are spoken; HOLD, LOOK and READY stay silent.
        if (hint.value != EnrollPace.Hint.TURN && hint.value != EnrollPace.Hint.CLOSER && hint.value != EnrollPace.Hint.OBJECT) {
            return@LaunchedEffect
        }
        // The effect restarts whenever hint changes, so a hint that changes again within 900 ms is
        // cancelled before it is spoken.
        delay(900L)
        val cueKey = when (hint.value) {
            EnrollPace.Hint.TURN -> "turn"
            EnrollPace.Hint.CLOSER -> "closer"
            else -> "only"
        }
        val now = SystemClock.elapsedRealtime()
        // Example: "turn" is spoken at 10000 ms and comes again at 13000 ms; 3000 < 4500, so it is
        // skipped, but at 15000 ms it is spoken. A different cue is spoken at once.
        if (cueKey == lastFaceCueKey[0] && now - lastFaceCue[0] < 4500L) return@LaunchedEffect
        lastFaceCueKey[0] = cueKey
        lastFaceCue[0] = now
        sayFace(graph, cueKey)
    }
    Column(if (full) Modifier.fillMaxSize().padding(16.dp) else Modifier,
           verticalArrangement = Arrangement.spacedBy(8.dp),
           horizontalAlignment = Alignment.CenterHorizontally) {
        // Without permission only the grant button is shown, and the camera is never composed.
        if (!granted) {
            Button(onClick = { askPerm.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.grant_camera)) }
            return@Column
        }
        if (full && onCancel != null) {
            TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.Start)) {
                Text(stringResource(R.string.back))
            }
        }
        Text(
            stringResource(if (front) R.string.face_cam_front_hint else R.string.face_cam_back_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = if (full) Color.White else MaterialTheme.colorScheme.onSurface,
        )
        // Flipping front resets hint, want and pace through their keys and rebuilds the camera
        // below.
        TextButton(onClick = { front = !front }) {
            Text(stringResource(if (front) R.string.face_use_back else R.string.face_use_front))
        }
        Box(
            if (full) Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp))
            else Modifier.size(280.dp).clip(CircleShape).border(4.dp, Color(0xFF1565C0), CircleShape),
        ) {
            // The camera is removed once every pose has a frame.
            if (step.intValue < poses.size) {
                // Recreate the camera when switching between front and back.
                key(front) {
                    // onHint updates the banner and wanted direction from pace. onSample stores the
                    // frame, advances step, takes the next wanted direction and resets the hint to
                    // HOLD.
                    FaceCamera(
                        Modifier.fillMaxSize(),
                        front,
                        pace,
                        onHint = { given -> onHintChanged(pace, hint, want, given) },
                        onSample = { frame -> onSampleTaken(bag, pace, step, want, hint, frame) },
                    )
                }
            }
        }
        // One dot per pose; completed poses are larger and green.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Dots before step are drawn larger and green to show completed poses.
            for (i in 0 until poses.size) {
                Box(
                    Modifier.size(if (i < step.intValue) 14.dp else 10.dp)
                        .clip(CircleShape)
                        .background(Color(if (i < step.intValue) 0xFF1B8A4A else 0xFFBDBDBD))
                )
            }
        }
        // Shows the completion text once all poses are captured; otherwise it shows the
        // instruction for the wanted direction.
        val line = if (step.intValue >= poses.size) done else stringResource(poseLine(want.value))
        Text(
            line,
            style = MaterialTheme.typography.titleLarge,
            color = if (full) Color.White else MaterialTheme.colorScheme.onSurface,
        )
        Text(stringResource(R.string.face_step, step.intValue, poses.size))
        // Every hint maps to a banner; READY maps to an empty string, so no banner is shown.
        val banner = when (hint.value) {
            EnrollPace.Hint.OBJECT -> onlyHuman
            EnrollPace.Hint.CLOSER -> closer
            EnrollPace.Hint.TURN -> turn
            EnrollPace.Hint.HOLD, EnrollPace.Hint.LOOK -> hold
            EnrollPace.Hint.READY -> ""
        }
        // The banner is hidden after capture ends, even if a hint is still set.
        if (banner.isNotEmpty() && step.intValue < poses.size) {
            Text(banner, style = MaterialTheme.typography.bodyLarge)
        }
        if (step.intValue >= poses.size) {
            // Passes a new list of the captured frames, so later changes to bag do not change what
            // onDone received.
            Button(onClick = { onAllDone(onDone, bag) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (full) R.string.done else R.string.id_use_face))
            }
        }
    }
}

/*
 * Supports a face enrollment screen. Thin read and write wrappers expose Compose state holders for
 * permission, step, camera facing, hint and wanted direction. Two callbacks update that state from
 * EnrollPace, one when it reports a hint and one when a sample is captured, and a third hands the
 * collected samples to the caller. Pose directions map to string resources, sayFace gates voice
 * prompts on preferences, and KeepAwake holds the display on at full brightness while composed.
 */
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

/*
 * Shows a live camera preview and passes each analysed frame, with the loaded face engine, to
 * analyze, which reports back through onHint and onSample. The engine loads on a background
 * dispatcher, while the camera provider is fetched after the view is posted. Neither is ordered
 * against the other, so early frames get a null engine. A shared AtomicBoolean is checked before
 * storing the engine, before binding and on every frame. Disposal clears it, then unbinds the
 * camera and shuts down the analysis executor.
 */
/**
 * CameraX preview whose frames are analysed on a single background executor. [onSample] receives face
 * samples; [onHint] reports guidance for [pace]. Frames are only analysed while [enabled] returns true.
 */
@Composable
fun FaceCamera(
    modifier: Modifier = Modifier,
    front: Boolean = true,
    pace: EnrollPace? = null,
    enabled: () -> Boolean = { true },
    onHint: (EnrollPace.Hint) -> Unit = {},
    onSample: (FloatArray) -> Unit,
) {
    KeepAwake()

    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // A single thread analyses frames one at a time. It is remembered so recomposition keeps the
    // same executor, which onDispose shuts down once.
    val exec = remember { Executors.newSingleThreadExecutor() }
    // This one-slot holder is read by the analyzer on each frame. It stays null until loadEngine
    // finishes.
    val engineRef = remember { arrayOfNulls<FaceEngine>(1) }
    // It is atomic because both the main thread and the analysis thread read it.
    val alive = remember { java.util.concurrent.atomic.AtomicBoolean(true) }
    // The provider is kept so onDispose can unbind what the listener below binds.
    val providerRef = remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Load the engine off the main thread; keep it only if the screen is still alive.
    LaunchedEffect(Unit) {
        val e = withContext(Dispatchers.Default) { loadEngine(ctx) }
        if (alive.get()) engineRef[0] = e
    }

    DisposableEffect(Unit) {
        onDispose {
            // The flag is cleared first so pending posts, listeners and frames stop before the
            // provider and executor go away.
            alive.set(false)
            runCatching { providerRef.value?.unbindAll() }
            providerRef.value = null
            exec.shutdown()
        }
    }

    AndroidView(modifier = modifier, factory = { c ->
        PreviewView(c).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
            keepScreenOn = true
        }.also { view ->
            // bindToLifecycle must run on the main thread; the main executor guarantees that.
            view.post {
                if (!alive.get()) return@post   // already disposed before we could bind
                // Under test there is no camera: the hook takes the analyser and hands it frames.
                FaceTestHooks.camera?.let { it(frameAnalyzer(alive, enabled, engineRef, pace, c, onHint, onSample)); return@post }
                val future = ProcessCameraProvider.getInstance(c)
                future.addListener({
                    bindFaceCamera(alive, future, exec, front, owner, providerRef, view, enabled, engineRef, pace, c, onHint, onSample, c)
                }, ContextCompat.getMainExecutor(c)) // main-thread executor per bindToLifecycle contract
            }
        }
    })
}

/** Test-only hook: when set, FaceCamera hands it the frame analyser instead of binding the camera. */
object FaceTestHooks {
    @Volatile var camera: ((ImageAnalysis.Analyzer) -> Unit)? = null
}

/** The shared face engine, or null on a phone too small to run it (low memory or under 2 GB). */
fun loadEngine(ctx: Context): FaceEngine? = if (FaceEngine.canRun(ctx)) FaceEngine.shared(ctx) else null

/*
 * Binds a CameraX preview and an analyzer that classifies each frame with FaceEngine and turns
 * frames with a human face into embedding samples. Hints and samples are posted to the main thread
 * and delivered only while alive is still true. With no EnrollPace, samples are spaced at least
 * 180 ms apart. With a pace, it judges the pose and decides whether each sample is kept. Without
 * a ready engine, the frame's first (luma) plane becomes the embedding through readEmbed.
 */
/**
 * Binds preview + analysis to [owner] once the camera provider is ready. Analysed frames are
 * gated by [FaceEngine.look]; hints and accepted samples are posted back on the main thread.
 */
private fun bindFaceCamera(
    alive: AtomicBoolean,
    future: ListenableFuture<ProcessCameraProvider>,
    exec: ExecutorService,
    front: Boolean,
    owner: LifecycleOwner,
    providerRef: MutableState<ProcessCameraProvider?>,
    view: PreviewView,
    enabled: () -> Boolean,
    engineRef: Array<FaceEngine?>,
    pace: EnrollPace?,
    ctx: Context,
    onHint: (EnrollPace.Hint) -> Unit,
    onSample: (FloatArray) -> Unit,
    context: Context,
) {
    // Already torn down, so the provider future is never waited on.
    if (!alive.get()) return
    runCatching {
        // Blocks until the provider is ready; any failure here or while binding is logged by
        // onFailure instead of thrown.
        val provider = future.get()
        providerRef.value = provider
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so slow inference
        // never builds a backlog.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(640, 480))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(exec, frameAnalyzer(alive, enabled, engineRef, pace, ctx, onHint, onSample))
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
        // Unbinding first releases whatever use cases were bound before, so only this preview and
        // analysis stay attached.
        provider.unbindAll()
        provider.bindToLifecycle(owner, selector, preview, analysis)
    }.onFailure { CrashLog.log(context, "face camera", it) }
}

/** The analyser of one camera binding: frames go to [analyze] while the camera is wanted. */
private fun frameAnalyzer(
    alive: AtomicBoolean,
    enabled: () -> Boolean,
    engineRef: Array<FaceEngine?>,
    pace: EnrollPace?,
    ctx: Context,
    onHint: (EnrollPace.Hint) -> Unit,
    onSample: (FloatArray) -> Unit,
): ImageAnalysis.Analyzer {
    // Captured by the analyzer lambda, so the last accepted embedding and the last sample time
    // persist across frames of this binding only.
    val lastEmb = arrayOfNulls<FloatArray>(1)
    val lastAt = longArrayOf(0L)
    return ImageAnalysis.Analyzer { proxy ->
        // If the camera is no longer wanted, just release the frame.
        if (!alive.get() || !enabled()) {
            proxy.close(); return@Analyzer
        }
        // alive is checked again inside the posted callbacks because teardown can happen
        // between posting and running.
        analyze(proxy, engineRef[0], pace, ctx, { if (alive.get()) onHint(it) }, { if (alive.get()) onSample(it) }, lastEmb, lastAt)
    }
}

/**
 * One analysed frame: classified with [engine] when it is ready, else read as a luma plane
 * ([readEmbed]); the frame is always closed, and hints and samples are posted to the main thread.
 * [lastEmb] and [lastAt] carry the last kept embedding and sample time between frames.
 */
internal fun analyze(
    proxy: ImageProxy,
    engine: FaceEngine?,
    pace: EnrollPace?,
    ctx: Context,
    onHint: (EnrollPace.Hint) -> Unit,
    onSample: (FloatArray) -> Unit,
    lastEmb: Array<FloatArray?>,
    lastAt: LongArray,
) {
    var sample: FloatArray? = null
    var emitHint: EnrollPace.Hint? = null
    try {
        if (engine == null || !engine.ready()) {
            // No face model: the frame's luma plane gives the model-free FaceEmbed vector, with
            // the same spacing as below.
            val now = SystemClock.elapsedRealtime()
            if (now - lastAt[0] < 180) emitHint = EnrollPace.Hint.HOLD
            else { lastAt[0] = now; sample = readEmbed(proxy) }
        } else {
            val bmp = proxy.toBitmap()
            val small = FaceEngine.shrink(bmp)
            try {
                when (val look = engine.look(small)) {
                    FaceEngine.Look.Empty -> if (pace != null) emitHint = EnrollPace.Hint.LOOK
                    FaceEngine.Look.Small -> emitHint = EnrollPace.Hint.CLOSER
                    FaceEngine.Look.NotHuman -> emitHint = EnrollPace.Hint.OBJECT
                    is FaceEngine.Look.Human -> {
                        val p = pace
                        if (p == null) {
                            val now = SystemClock.elapsedRealtime()
                            // Frames at 1000 and 1100 ms differ by 100, under 180, so the
                            // second gets HOLD; a frame at 1200 is embedded and moves lastAt.
                            if (now - lastAt[0] < 180) emitHint = EnrollPace.Hint.HOLD
                            else { lastAt[0] = now; sample = engine.embed(small, look.face) }
                        } else if (!p.see(look.pose.yaw, look.pose.pitch, look.pose.cx, look.pose.cy, look.pose.size, look.pose.frameW.toFloat())) {
                            emitHint = p.hint
                        } else {
                            val emb = engine.embed(small, look.face)
                            if (emb == null) { p.noteMiss(); emitHint = p.hint }
                            else {
                                val prev = lastEmb[0]
                                // The first embedding, or one with cosine below 0.93 to the
                                // last kept one, counts as varied; 0.95 does not. Only
                                // embeddings that take accepts become the new reference.
                                val varied = prev == null || FaceEmbed.cosine(prev, emb) < EnrollPace.SAME
                                if (p.take(look.pose.yaw, look.pose.pitch, varied)) { lastEmb[0] = emb; sample = emb }
                                emitHint = p.hint
                            }
                        }
                    }
                }
            } finally {
                // shrink may hand back the same bitmap, so the identity check prevents
                // recycling it twice.
                if (small !== bmp && !small.isRecycled) small.recycle()
                if (!bmp.isRecycled) bmp.recycle()
            }
        }
    } catch (_: Throwable) { sample = null }
    // Each frame is closed exactly once on this path so the camera keeps delivering new
    // ones.
    proxy.close()
    val mainExec = ContextCompat.getMainExecutor(ctx)
    emitHint?.let { h -> mainExec.execute { onHint(h) } }
    sample?.let { s -> mainExec.execute { onSample(s) } }
}

/** Decodes the single-channel Y plane of a (luminance-only) analysis frame into an embedding. */
fun readEmbed(proxy: ImageProxy): FloatArray? {
    val plane = proxy.planes.firstOrNull() ?: return null
    val w = proxy.width
    val h = proxy.height
    val stride = plane.rowStride
    // duplicate has its own position, so rewinding it leaves the frame's buffer position
    // untouched.
    val buf = plane.buffer.duplicate()
    buf.rewind()
    // The last row starts at (h-1)*stride and needs only w bytes. For 640x480 with stride 640 that
    // is 479*640+640 = 307200, so trailing row padding is not required.
    val need = (h - 1) * stride + w
    if (buf.remaining() >= need && need > 0) {
        val y = ByteArray(need)
        buf.get(y, 0, need)
        return FaceEmbed.fromGray(y, w, h, stride)
    }
    return null
}

/*
 * Renders the face-scan screen as one Compose column that shows exactly one of four views: a
 * camera-permission prompt, an opening message while a customer is opened, a link view with face
 * enrollment, or the live camera with status text, held matches and a customer list. It keeps no
 * state of its own. Every MutableState, atomic flag and the link bag belong to the caller and are
 * passed on to top-level handlers such as onMatchSample, onLinkCaptured and dismissAsk, which change
 * them and so drive recomposition. The order of the if/else chain sets priority: permission first,
 * then an open in progress, then linking.
 */
/**
 * Takes the whole screen state as parameters, so recomposition follows whatever the caller and the
 * handlers write into these holders.
 */
@Composable
internal fun FaceScanContent(
    pad: PaddingValues,
    granted: MutableState<Boolean>,
    askPerm: ManagedActivityResultLauncher<String, Boolean>,
    openKey: MutableState<String?>,
    opening: String,
    phase: MutableState<FacePhase>,
    linkKey: MutableState<String?>,
    linkName: MutableState<String>,
    linkBag: ArrayList<FloatArray>,
    linkStep: MutableIntState,
    hint: String,
    status: MutableState<String>,
    people: MutableState<List<CustomerEntity>>,
    linked: MutableState<Set<String>>,
    showCamera: MutableState<Boolean>,
    frontCam: MutableState<Boolean>,
    ask: MutableState<FaceGallery.Hit?>,
    held: MutableState<List<FaceGallery.Hit>>,
    streakKey: MutableState<String>,
    streakN: MutableIntState,
    arming: AtomicBoolean,
    scanning: AtomicBoolean,
    g: Graph,
    ctx: Context,
    scope: CoroutineScope,
    saved: String,
    onlyHuman: String,
    comeCloser: String,
    listener: Listener,
    askSample: MutableState<FloatArray?>,
) {
    Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Until permission is granted nothing else renders; the button asks the launcher for the
        // CAMERA permission.
        if (!granted.value) {
            Text(stringResource(R.string.camera_permission)); Button(onClick = { askPerm.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.allow)) }
        } else if (openKey.value != null) {
            // A non-null openKey replaces the camera and every other control with the opening
            // text.
            Text(opening, style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
        } else if (phase.value == FacePhase.LINK && linkKey.value != null) {
            // This view needs both phase LINK and a non-null linkKey. If the phase is LINK but the
            // key is null, control falls through to the else branch, which shows the customer
            // list.
            Text(linkName.value, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
            TextButton(onClick = { cancelLink(linkBag, hint, linkKey, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }) { Text(stringResource(R.string.cancel)) }
            // Each enrollment result s goes to onLinkCaptured together with the graph, scope and
            // link state.
            FaceEnroll { s ->
                onLinkCaptured(g, ctx, scope, linkBag, saved, linkKey, status, linkName, linked, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, showCamera, s)
            }
        } else {
            // Flipping frontCam changes the key below, which rebuilds FaceCamera on the other
            // lens.
            TextButton(onClick = { frontCam.value = !frontCam.value }) { Text(stringResource(if (frontCam.value) R.string.face_use_back else R.string.face_use_front)) }
            Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(16.dp))) {
                // The preview is removed during the ASK phase and while an open is pending, so no
                // frames reach onMatchSample then.
                if (showCamera.value && openKey.value == null && phase.value != FacePhase.ASK) {
                    // Keyed on the lens so switching cameras rebuilds the preview
                    key(frontCam.value) {
                        // enabled returns the scanning flag, so the camera's frame handling
                        // follows that atomic value. onHint passes hint changes and the two prompt
                        // strings to onEnrollHint. onSample hands each frame's float output
                        // to onMatchSample.
                        FaceCamera(Modifier.fillMaxSize(), front = frontCam.value, enabled = { scanning.get() }, onHint = { onEnrollHint(onlyHuman, comeCloser, status, it) }, onSample = { onMatchSample(g, hint, ctx, openKey, phase, streakKey, streakN, arming, scanning, scope, opening, showCamera, status, held, ask, askSample, it) })
                    }
                }
            }
            // An empty status shows the default hint instead. Text is capped at two lines.
            Text(status.value.ifEmpty { hint }, maxLines = 2, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
            if (phase.value == FacePhase.ASK && held.value.isNotEmpty()) {
                Text(stringResource(R.string.face_held_hint), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                // Only the first four held hits get buttons; with six hits, the last two are never
                // offered.
                for (h in held.value.take(4)) {
                    // The tapped hit is passed with the listener, opening text and askSample to
                    // confirmAsk, which can set openKey.
                    Button(onClick = { confirmAsk(listener, h, opening, askSample, g, status, openKey) }, Modifier.fillMaxWidth()) { Text(h.name) }
                }
                TextButton(onClick = { dismissAsk(hint, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.face_again)) }
            }
            if (phase.value == FacePhase.LINK) {
                TextButton(onClick = { closeLink(linkBag, hint, linkKey, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }) { Text(stringResource(R.string.done)) }
                when {
                    linkKey.value != null -> Text(linkName.value)
                    people.value.isEmpty() -> Text(stringResource(R.string.face_empty))
                    else -> LazyColumn(Modifier.weight(1f)) {
                        // Rows are keyed by clientUuid, and LazyColumn requires these keys to be
                        // unique. The weight gives the list the column's remaining height.
                        items(people.value, key = { it.clientUuid }) { CustomerLinkRow(it, linkBag, linked, linkKey, linkName, linkStep) }
                    }
                }
            }
        }
    }
}

/*
 * The face screen AppRoot opens. It owns the state FaceScanContent shows and the handlers above
 * change: each camera sample is matched against the gallery (look), a likely match is put to the
 * counter by voice and by buttons (ask), and the chosen customer opens through onIdentified.
 * Link face adds captured faces to an existing customer.
 */
@Composable
fun FaceScanScreen(g: Graph, onBack: () -> Unit, onIdentified: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val askPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { setGranted(granted, it) }
    val hint = stringResource(R.string.face_hint)
    val opening = stringResource(R.string.face_opening)
    val saved = stringResource(R.string.face_saved)
    val onlyHuman = stringResource(R.string.face_only_human)
    val comeCloser = stringResource(R.string.face_closer)
    val openKey = remember { mutableStateOf<String?>(null) }
    val phase = remember { mutableStateOf(FacePhase.LOOK) }
    val linkKey = remember { mutableStateOf<String?>(null) }
    val linkName = remember { mutableStateOf("") }
    val linkBag = remember { ArrayList<FloatArray>() }
    val linkStep = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf("") }
    val people = remember { mutableStateOf(emptyList<CustomerEntity>()) }
    val linked = remember { mutableStateOf(g.faces.linkedKeys()) }
    val showCamera = remember { mutableStateOf(true) }
    val frontCam = remember { mutableStateOf(false) }
    val ask = remember { mutableStateOf<FaceGallery.Hit?>(null) }
    val held = remember { mutableStateOf(emptyList<FaceGallery.Hit>()) }
    val askSample = remember { mutableStateOf<FloatArray?>(null) }
    val streakKey = remember { mutableStateOf("") }
    val streakN = remember { mutableIntStateOf(0) }
    val arming = remember { AtomicBoolean(false) }
    val scanning = remember { AtomicBoolean(true) }
    val listener = remember { Listener(ctx) }
    DisposableEffect(Unit) { onDispose { listener.destroy() } }

    LaunchedEffect(Unit) { setPeople(people, g.db.customers().allActive()) }
    LaunchedEffect(openKey.value) { openKeyValue(openKey)?.let(onIdentified) }
    // ASK: the ask line is spoken, then the reply picks the customer (by name when several are
    // held, by a yes when one is), turns back to looking (a no), or is awaited again.
    LaunchedEffect(phase.value) {
        if (phaseValue(phase) != FacePhase.ASK) return@LaunchedEffect
        val lang = g.prefs.voiceLang
        var line = statusValue(status)
        while (openKeyValue(openKey) == null) {
            if (g.prefs.voiceOn && line.isNotBlank()) g.speaker.speakAwait(line)
            line = ""
            val r = VoiceTestHooks.listen?.invoke(7_000) ?: listener.listenResult(Languages.byCode(lang).speechLocale)
            // No recogniser or no microphone permission: the buttons are left to answer.
            if (r.status != ListenStatus.OK && r.status != ListenStatus.NO_SPEECH) return@LaunchedEffect
            val heard = FaceWords.best(r.alts.map { it.text })
            val cands = heldValue(held)
            val key = if (cands.size > 1) FaceWords.pickKey(cands.map { it.customerKey to it.name }, heard)
                else askValue(ask)?.customerKey?.takeIf { FaceWords.isYes(heard) }
            val hear = when {
                key != null -> FaceAsk.Hear.YES
                heard.isBlank() -> FaceAsk.Hear.EMPTY
                cands.size <= 1 || FaceWords.isHardNo(heard) -> FaceAsk.Hear.NO
                else -> { line = FaceWords.missLine(lang != "en"); FaceAsk.Hear.EMPTY }
            }
            when (FaceAsk.afterListen(hear)) {
                "open" -> cands.firstOrNull { it.customerKey == key }?.let { confirmAsk(listener, it, opening, askSample, g, status, openKey) }
                "look" -> {
                    dismissAsk(hint, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera)
                    return@LaunchedEffect
                }
            }
        }
    }

    SkScaffold(stringResource(R.string.face_title), onBack) { pad ->
        Box(Modifier.fillMaxSize()) {
            FaceScanContent(
                pad, granted, askPerm, openKey, opening, phase, linkKey, linkName, linkBag, linkStep, hint, status,
                people, linked, showCamera, frontCam, ask, held, streakKey, streakN, arming, scanning, g, ctx, scope,
                saved, onlyHuman, comeCloser, listener, askSample,
            )
            // Linking starts from the look phase; the customer list then shows under the camera.
            if (grantedValue(granted) && phaseValue(phase) == FacePhase.LOOK && openKeyValue(openKey) == null) {
                Button(onClick = { setPhase(phase, FacePhase.LINK) }, Modifier.align(Alignment.BottomCenter).padding(pad).padding(16.dp)) {
                    Text(stringResource(R.string.face_link))
                }
            }
        }
    }
}

/** One customer of the link list: a tap starts capturing faces for them; linked ones are marked. */
@Composable
fun CustomerLinkRow(
    c: CustomerEntity,
    linkBag: ArrayList<FloatArray>,
    linked: MutableState<Set<String>>,
    linkKey: MutableState<String?>,
    linkName: MutableState<String>,
    linkStep: MutableIntState,
) {
    TextButton(onClick = {
        linkBag.clear()
        setLinkName(linkName, c.name); setLinkStep(linkStep, 1); setLinkKey(linkKey, c.clientUuid)
    }, Modifier.fillMaxWidth()) {
        Text(c.name, Modifier.weight(1f))
        if (c.clientUuid in linkedValue(linked)) Icon(Icons.Filled.CheckCircle, stringResource(R.string.face_saved))
    }
}
