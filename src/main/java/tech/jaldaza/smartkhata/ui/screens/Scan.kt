/*
 * Scans a customer's printed QR card with the back camera. Frames go one at a time through
 * QrDecoder; a decoded SK1 payload is published on the card bus as a QR read, and the app's card
 * handling opens that customer like any other card tap. Without the camera permission the screen
 * asks for it.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.ui.SkScaffold

/** Camera QR scan; a decoded card goes onto the card bus. */
@Composable
fun ScanScreen(g: Graph, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var allowed by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    val exec = remember { Executors.newSingleThreadExecutor() }
    val decoder = remember { QrDecoder() }
    var provider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    DisposableEffect(Unit) { onDispose { runCatching { provider?.unbindAll() }; exec.shutdown() } }
    SkScaffold(stringResource(R.string.scan_qr), onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.scan_hint))
            if (!allowed) {
                Text(stringResource(R.string.camera_permission))
                Button(onClick = { perm.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.allow)) }
            } else AndroidView(modifier = Modifier.fillMaxWidth().weight(1f), factory = { c ->
                PreviewView(c).also { view ->
                    val future = ProcessCameraProvider.getInstance(c)
                    future.addListener({
                        val p = future.get().also { provider = it }
                        val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
                        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                            .apply { setAnalyzer(exec) { scanFrame(g, decoder, it) } }
                        // Camera in use or missing: the preview stays empty.
                        runCatching { p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis) }
                    }, ContextCompat.getMainExecutor(c))
                }
            })
        }
    }
}

/** Decodes one frame and closes it; an SK1 payload is published on the card bus as a QR read. */
internal fun scanFrame(g: Graph, decoder: QrDecoder, frame: ImageProxy) {
    val text = try { decoder.decode(frame) } finally { frame.close() }
    val input = text?.let { CardInput.from(it, "qr") }
    if (input is CardInput.Qr) g.cards.publish(input)
}
