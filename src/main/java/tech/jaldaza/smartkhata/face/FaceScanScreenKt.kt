/*
 * Renders the face-scan screen as one Compose column that shows exactly one of four views: a
 * camera-permission prompt, an opening message while a customer is opened, a link view with face
 * enrollment, or the live camera with status text, held matches and a customer list. It keeps no
 * state of its own. Every MutableState, atomic flag and the link bag belong to the caller and are
 * passed on to top-level handlers such as enrollFrame, linkEnrollResult and askAgain, which change
 * them and so drive recomposition. The order of the if/else chain sets priority: permission first,
 * then an open in progress, then linking.
 */
package tech.jaldaza.smartkhata.face

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.voice.Listener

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
    linkBag: ArrayList<Any>,
    linkStep: MutableIntState,
    hint: String,
    status: MutableState<String>,
    people: MutableState<List<CustomerEntity>>,
    linked: MutableState<Boolean>,
    showCamera: MutableState<Boolean>,
    frontCam: MutableState<Boolean>,
    ask: MutableState<Boolean>,
    held: MutableState<List<FaceGallery.Hit>>,
    streakKey: MutableState<String?>,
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
    askSample: MutableState<List<Float>?>,
) {
    Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Until permission is granted nothing else renders; the button asks the launcher for the
        // CAMERA permission.
        if (!granted.value) {
            Text(stringResource(R.string.camera_permission)); Button(onClick = { askPerm.launch(Manifest.permission.CAMERA) }) {}
        } else if (openKey.value != null) {
            // A non-null openKey replaces the camera and every other control with the opening
            // text.
            Text(opening, style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
        } else if (phase.value == FacePhase.LINK && linkKey.value != null) {
            // This view needs both phase LINK and a non-null linkKey. If the phase is LINK but the
            // key is null, control falls through to the else branch, which shows the customer
            // list.
            Text(linkName.value, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
            TextButton(onClick = { linkButtonClick(linkBag, hint, linkKey, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }) {}
            // Each enrollment result s goes to linkEnrollResult together with the graph, scope and
            // link state.
            FaceEnroll { s ->
                linkEnrollResult(g, ctx, scope, linkBag, saved, linkKey, status, linkName, linked, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, showCamera, s)
            }
        } else {
            // Flipping frontCam changes the key below, which rebuilds FaceCamera on the other
            // lens.
            TextButton(onClick = { frontCam.value = !frontCam.value }) { Text(stringResource(if (frontCam.value) R.string.face_use_back else R.string.face_use_front)) }
            Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(16.dp))) {
                // The preview is removed during the ASK phase and while an open is pending, so no
                // frames reach enrollFrame then.
                if (showCamera.value && openKey.value == null && phase.value != FacePhase.ASK) {
                    // Keyed on the lens so switching cameras rebuilds the preview
                    key(frontCam.value) {
                        // onFrame returns the scanning flag, so the camera's frame handling
                        // follows that atomic value. onHint passes hint changes and the two prompt
                        // strings to enrollHintChanged. onFloats hands each frame's float output
                        // to enrollFrame.
                        FaceCamera(Modifier.fillMaxSize(), front = frontCam.value, onFrame = { scanning.get() }, onHint = { enrollHintChanged(onlyHuman, comeCloser, status, it) }, onFloats = { enrollFrame(g, this@Box, hint, ctx, openKey, phase, streakKey, streakN, arming, scanning, scope, opening, showCamera, status, held, ask, askSample, it) })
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
                    // heldHitClick, which can set openKey.
                    Button(onClick = { heldHitClick(listener, h, opening, askSample, g, status, openKey) }, Modifier.fillMaxWidth()) { Text(h.name) }
                }
                TextButton(onClick = { askAgain(hint, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }, modifier = Modifier.fillMaxWidth()) {}
            }
            if (phase.value == FacePhase.LINK) {
                TextButton(onClick = { linkAgain(linkBag, hint, linkKey, linkStep, scanning, arming, phase, ask, held, askSample, streakN, streakKey, status, showCamera) }) {}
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
