/*
 * Shows a dialog for choosing a photo from the camera or the gallery, and provides a modifier that
 * scrolls a focused field into view above the keyboard. rememberPhotoPicker keeps a visibility
 * flag and three activity-result launchers. The returned lambda only opens the dialog. The camera
 * path checks the permission and hands the camera a FileProvider URI for a fresh capture file.
 * Both the camera and gallery paths pass their result through Photos.prepare before calling
 * onPicked. The pending capture file is shared by the button handler, the permission callback and
 * the camera callback, so it is stored before the camera launches.
 */
package tech.jaldaza.smartkhata.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.data.Photos

// ── Photo picker (gallery / camera) ──────────────────────────────────────────
@Composable
fun rememberPhotoPicker(onPicked: (File) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dialog visibility; the returned lambda sets it, and every button and dismissal clears it
    // before any launcher starts.
    var show by remember { mutableStateOf(false) }
    // Remembered so the camera callback, which runs later, can find the capture file and delete
    // it.
    val pendingCapture = remember { mutableStateOf<File?>(null) }

    // A null Uri means the user left the picker without choosing; onPicked fires only when
    // Photos.prepare returns a file.
    fun handleUri(uri: Uri?) {
        if (uri == null) return
        scope.launch {
            val f = Photos.prepare(ctx, uri)
            if (f != null) onPicked(f)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingCapture.value
        // A zero-length file means the camera reported success but wrote nothing, so that case
        // falls to the else branch and the file is deleted.
        if (ok && f != null && f.length() > 0) {
            scope.launch {
                val prepared = Photos.prepare(ctx, Uri.fromFile(f))
                if (prepared != null) onPicked(prepared)
                // The raw capture is deleted after preparation whether or not prepare succeeded,
                // so onPicked only ever receives the prepared file.
                f.delete()
            }
        } else f?.delete()
    }
    // Reached only when CAMERA was not already granted; a grant repeats the direct-camera steps
    // and a denial does nothing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val f = Photos.newCaptureFile(ctx); pendingCapture.value = f
            // runCatching absorbs failures from getUriForFile or launch, so no camera opens and
            // the new capture file is deleted.
            runCatching {
                // The authority is the package name plus ".files" and must match a FileProvider
                // declared for the app.
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    ctx, ctx.packageName + ".files", f
                )
                cameraLauncher.launch(uri)
            }.onFailure { f.delete() }
        }
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> handleUri(uri) }

    if (show) {
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = { TextButton({ show = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.choose_photo)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BigButton(
                        text = stringResource(R.string.take_photo),
                        icon = Icons.Filled.PhotoCamera,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.fillMaxWidth(),
                        height = 60.dp
                    ) {
                        show = false
                        // With the permission already granted the camera opens at once; otherwise
                        // permLauncher handles the permission result.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            val f = Photos.newCaptureFile(ctx); pendingCapture.value = f
                            runCatching {
                                val uri = androidx.core.content.FileProvider.getUriForFile(
                                    ctx, ctx.packageName + ".files", f
                                )
                                cameraLauncher.launch(uri)
                            }.onFailure { f.delete() }
                        } else permLauncher.launch(android.Manifest.permission.CAMERA)
                    }
                    BigButton(
                        text = stringResource(R.string.pick_gallery),
                        icon = Icons.Filled.PhotoLibrary,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.fillMaxWidth(),
                        height = 60.dp
                    ) {
                        show = false
                        // ImageOnly limits the picker to images, and the chosen Uri goes through
                        // handleUri.
                        galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
            }
        )
    }
    // Calling the returned lambda only sets the flag, and the dialog appears on the next
    // recomposition.
    return { show = true }
}

fun Modifier.bringIntoViewOnFocus(): Modifier = composed {
    val bivr = remember { androidx.compose.foundation.relocation.BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    // Snapshot the keyboard height in a composable context, then react to it.
    val imeBottom = androidx.compose.foundation.layout.WindowInsets.ime
        .getBottom(androidx.compose.ui.platform.LocalDensity.current)
    // Keyed on focus and keyboard height, so a change from 0 to 800 px while focused cancels and
    // restarts the effect, which scrolls again after 120 ms.
    androidx.compose.runtime.LaunchedEffect(focused, imeBottom) {
        if (focused) {
            kotlinx.coroutines.delay(120)
            bivr.bringIntoView()
        }
    }
    this
        .bringIntoViewRequester(bivr)
        .onFocusEvent { state ->
            focused = state.isFocused
            // A separate scroll 250 ms after focus covers the case where focus arrives before the
            // keyboard inset updates.
            if (state.isFocused) scope.launch {
                kotlinx.coroutines.delay(250)
                bivr.bringIntoView()
            }
        }
}
