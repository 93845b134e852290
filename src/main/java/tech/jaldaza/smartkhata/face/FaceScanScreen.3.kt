/*
 * Runs a face scan that either only identifies a person or, after the user picks Credit, Debit,
 * Withdraw or Deposit, identifies them and applies that action. FaceScanScreen moves through
 * phases PICK, then FIND, then EXECUTING, and hosts FaceEnroll in FIND. FaceEnroll collects one
 * frame per pose from the camera, paced by EnrollPace, and speaks the wanted direction and any
 * corrective cues. It hands the frames back only after the user presses its done button. Those
 * frames go to search, which matches them against the signed-in owner's face store and then either
 * reports the match or runs the chosen action.
 */
package tech.jaldaza.smartkhata.face

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.R

data class FaceResult(val ok: Boolean, val message: String)

/**
 * Full-screen scan. If [onFound] is provided it only identifies the person and
 * reports it. Otherwise it first shows Credit / Debit / Withdraw / Deposit; once
 * an action is chosen the scan identifies the person, applies the action and
 * reports the outcome through [onResult].
 */
@Composable
fun FaceScanScreen(
    onCancel: () -> Unit,
    onEnroll: () -> Unit,
    onResult: (person: Person?, message: String) -> Unit = { _, _ -> },
    onFound: ((Person) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // Whether onFound was passed decides the starting phase and whether a match is reported to the
    // caller or used to apply an action.
    val identifyOnly = onFound != null
    var phase by remember { mutableStateOf(if (identifyOnly) ScanPhase.FIND else ScanPhase.PICK) }
    // Holds one of "credit", "debit", "withdraw" or "deposit", set by the PICK buttons. search
    // reads it with !!, and in the action flow FIND is reached only through those buttons.
    var action by remember { mutableStateOf<String?>(null) }
    var person by remember { mutableStateOf<Person?>(null) }
    var message by remember { mutableStateOf("") }
    // Blocks overlapping searches; every exit path of search sets it back to false.
    var busy by remember { mutableStateOf(false) }
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val askPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    val scope = rememberCoroutineScope()
    // These strings are resolved during composition because stringResource cannot be called from
    // inside the launched coroutine.
    val identifyMsg = stringResource(R.string.face_no_match)
    val loginMsg = stringResource(R.string.face_need_login)
    fun search(frames: List<FloatArray>) {
        // A second onDone that arrives while a search is still running is dropped.
        if (busy) return
        busy = true
        scope.launch {
            // Search only this owner's own face store.
            val pid = ownerId()
            // Without an owner id there is no store to search, so the login message is shown and
            // busy is released.
            if (pid == null) { message = loginMsg; busy = false; return@launch }
            val store = FaceStoreRepository.get(ctx).forPerson(pid)
            val id = FaceCore.identify(store, frames)
            // A match needs both a successful identify and a person found under this owner by the
            // matched id.
            val p = Repo.personById(pid, id.matchedPersonId)
            if (id.ok && p != null) {
                // In identify-only mode the phase stays FIND and the caller decides what happens
                // next.
                if (identifyOnly) { busy = false; onFound?.invoke(p); return@launch }
                // EXECUTING shows the confirmation pane while applyAction runs; its message is
                // passed to onResult along with the matched person.
                person = p; phase = ScanPhase.EXECUTING
                busy = false
                applyAction(ctx.applicationContext as App, p, action!!) { m -> onResult(p, m) }
            } else {
                // On no match the phase stays FIND, so the user can scan again under the error
                // text.
                message = identifyMsg; busy = false
            }
        }
    }

    // System back is handled here only while picking; in the other phases the back buttons handle
    // cancelling.
    if (phase == ScanPhase.PICK) BackHandler(onBack = onCancel)

    ConsentMoment()
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the action flow gets a top back button; in identify-only mode FaceEnroll's own back
        // button cancels the whole screen.
        if (!identifyOnly) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onCancel) { Text(stringResource(R.string.back)) }
                Spacer(Modifier.weight(1f))
            }
        } else {
            Spacer(Modifier.height(8.dp))
        }
        Text(
            stringResource(
                when (phase) {
                    ScanPhase.PICK -> R.string.scan_pick_action
                    ScanPhase.FIND -> R.string.scan_instructions
                    else -> R.string.matching_person
                },
            ),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )

        when (phase) {
            ScanPhase.PICK -> {
                // No enrolled faces to identify against → straight to enroll.
                if (!identifyOnly && FaceStoreRepository.get(ctx).hasAny()) {
                    // Each button stores its action string, which search and the EXECUTING label
                    // read later, and moves to the scan.
                    ActionButton(stringResource(R.string.act_credit), Color(0xFFB56A00)) { action = "credit"; phase = ScanPhase.FIND }
                    ActionButton(stringResource(R.string.act_debit), Color(0xFF2E7D32)) { action = "debit"; phase = ScanPhase.FIND }
                    ActionButton(stringResource(R.string.act_withdraw), Color(0xFF1565C0)) { action = "withdraw"; phase = ScanPhase.FIND }
                    ActionButton(stringResource(R.string.act_deposit), Color(0xFF6A1B9A)) { action = "deposit"; phase = ScanPhase.FIND }
                } else {
                    // Runs once when this branch is entered, then the return skips the rest of the
                    // column. Identify-only mode never reaches PICK, because it starts in FIND.
                    LaunchedEffect(Unit) { onEnroll() }
                    return@Column
                }
            }
            ScanPhase.FIND -> {
                if (!granted) {
                    Button(onClick = { askPerm.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.grant_camera)) }
                    Text(stringResource(R.string.need_camera_face))
                } else {
                    // Starts on the back camera, full screen. Its back button returns to PICK in
                    // the action flow, or cancels the screen in identify-only mode.
                    FaceEnroll(
                        startFront = false,
                        full = true,
                        onCancel = { if (identifyOnly) onCancel() else phase = ScanPhase.PICK },
                        onDone = { frames -> search(frames) },
                    )
                }
                if (message.isNotEmpty()) Text(message, color = Color(0xFFFFB4AB))
            }
            else -> {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(MyIcons.Check, null, modifier = Modifier.size(96.dp).clip(CircleShape)
                        .background(Color(0xFF2E7D32)).padding(20.dp), tint = Color.White)
                    // Labels the confirmation with the chosen action; a null action falls back to
                    // scan_verify.
                    val keyRes = when (action) {
                        "credit" -> R.string.act_credit; "debit" -> R.string.act_debit
                        "withdraw" -> R.string.act_withdraw; "deposit" -> R.string.act_deposit; else -> R.string.scan_verify
                    }
                    Text(stringResource(keyRes), color = Color.White, style = MaterialTheme.typography.headlineMedium)
                    Text(stringResource(R.string.scan_identifying), color = Color(0xFFB0B3BA))
                }
            }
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
    var step by remember { mutableIntStateOf(0) }
    var front by remember { mutableStateOf(startFront) }
    // Pose guidance starts over whenever the camera is switched.
    var hint by remember(front) { mutableStateOf(DEFAULT_HINT) }
    var want by remember(front) { mutableStateOf(DEFAULT_WANT) }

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
    LaunchedEffect(step, want, granted) {
        if (!granted) return@LaunchedEffect
        sayFace(graph, if (step >= poses.size) "done" else want.name.lowercase(Locale.ROOT))
    }
    // Single-element arrays are used as mutable holders that survive recomposition, and writing to
    // them does not trigger one.
    val lastFaceCue = remember { longArrayOf(0L) }
    val lastFaceCueKey = remember { arrayOf("") }
    // Corrective hints are spoken after a short settle, and the same cue at most every 4.5 s.
    LaunchedEffect(hint, step, granted) {
        if (!granted || step >= poses.size) return@LaunchedEffect
        // Only TURN, CLOSER and OBJECT are spoken; HOLD, LOOK and READY stay silent.
        if (hint != EnrollPace.Hint.TURN && hint != EnrollPace.Hint.CLOSER && hint != EnrollPace.Hint.OBJECT) {
            return@LaunchedEffect
        }
        // The effect restarts whenever hint changes, so a hint that changes again within 900 ms is
        // cancelled before it is spoken.
        delay(900L)
        val cueKey = when (hint) {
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
            if (step < poses.size) {
                // Recreate the camera when switching between front and back.
                key(front) {
                    // onHint updates the banner and wanted direction from pace. onFrame stores the
                    // frame, advances step, takes the next wanted direction and resets the hint to
                    // HOLD.
                    FaceCamera(
                        Modifier.fillMaxSize(),
                        front,
                        pace,
                        onHint = { given ->
                            hint = given
                            want = pace.want
                        },
                        onFrame = { frame ->
                            bag.add(frame)
                            step++
                            want = pace.want
                            hint = EnrollPace.Hint.HOLD
                        },
                    )
                }
            }
        }
        // One dot per pose; completed poses are larger and green.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Dots before step are drawn larger and green to show completed poses.
            for (i in 0 until poses.size) {
                Box(
                    Modifier.size(if (i < step) 14.dp else 10.dp)
                        .clip(CircleShape)
                        .background(Color(if (i < step) 0xFF1B8A4A else 0xFFBDBDBD))
                )
            }
        }
        // Shows the completion text once all poses are captured; otherwise it shows the
        // instruction for the wanted direction.
        val line = if (step >= poses.size) done else stringResource(poseLine(want))
        Text(
            line,
            style = MaterialTheme.typography.titleLarge,
            color = if (full) Color.White else MaterialTheme.colorScheme.onSurface,
        )
        Text(stringResource(R.string.face_step, step, poses.size))
        // Every hint maps to a banner; READY maps to an empty string, so no banner is shown.
        val banner = when (hint) {
            EnrollPace.Hint.OBJECT -> onlyHuman
            EnrollPace.Hint.CLOSER -> closer
            EnrollPace.Hint.TURN -> turn
            EnrollPace.Hint.HOLD, EnrollPace.Hint.LOOK -> hold
            EnrollPace.Hint.READY -> ""
        }
        // The banner is hidden after capture ends, even if a hint is still set.
        if (banner.isNotEmpty() && step < poses.size) {
            Text(banner, style = MaterialTheme.typography.bodyLarge)
        }
        if (step >= poses.size) {
            // Passes a new list of the captured frames, so later changes to bag do not change what
            // onDone received.
            Button(onClick = { onDone(bag.toList()) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (full) R.string.done else R.string.id_use_face))
            }
        }
    }
}
