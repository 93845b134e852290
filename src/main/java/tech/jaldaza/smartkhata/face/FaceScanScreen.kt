/*
 * Keeps the scan, ask and open flows of the face-scan screen in order through two shared flags,
 * scanning and arming, plus Compose state passed in by the caller. Both armAsk and openAfterCamera
 * claim arming before they do anything, so only one of them can act per scan. Each then clears
 * scanning and hides the camera after a short delay. Only backToLook releases arming and resumes
 * scanning, returning the screen to the look phase.
 */
package tech.jaldaza.smartkhata.face

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CustomerEntity

// Top-level helpers of the face-scan screen: small accessors for its Compose state,
// plus the flows that return to the look phase, open the next screen after the camera
// closes, and arm the ask once candidates are found.

// ── mutable state helpers for the top-level funs (kept outside the composable) ──
private fun grantedValue(s: MutableState<Boolean>) = s.value
private fun setGranted(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setLinkKey(s: MutableState<String>, v: String) { s.value = v }
private fun linkKeyValue(s: MutableState<String>) = s.value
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
