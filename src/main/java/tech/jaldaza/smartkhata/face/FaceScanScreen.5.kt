/*
 * Shows a live camera preview and passes each analysed frame, with the loaded face engine, to
 * analyze, which reports back through onHint and onSample. The engine loads on a background
 * dispatcher, while the camera provider is fetched after the view is posted. Neither is ordered
 * against the other, so early frames get a null engine. A shared AtomicBoolean is checked before
 * storing the engine, before binding and on every frame. Disposal clears it, then unbinds the
 * camera and shuts down the analysis executor.
 */
package tech.jaldaza.smartkhata.face

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    var providerRef by remember { mutableStateOf<ProcessCameraProvider?>(null) }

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
            runCatching { providerRef?.unbindAll() }
            providerRef = null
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
                val future = ProcessCameraProvider.getInstance(c)
                future.addListener({
                    if (!alive.get()) return@addListener
                    // The listener runs only after the future completes, so get does not block
                    // here.
                    val provider = future.get()
                    providerRef = provider

                    val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
                    // KEEP_ONLY_LATEST drops frames that arrive while analyze is busy, so no
                    // backlog builds up. enabled() is re-evaluated on every frame.
                    val analysis = ImageAnalysis.Builder()
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .apply { setAnalyzer(exec) { img -> if (enabled() && alive.get()) analyze(img, front, engineRef[0], pace, c, onHint, onSample) } }

                    runCatching {
                        // The camera is chosen once at bind time, because the factory runs only
                        // once.
                        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                        provider.bindToLifecycle(owner, selector, preview, analysis)
                    }.onFailure { /* camera in use or no permission: leave the preview empty */ }
                    // The DisposableEffect above unbinds on teardown.
                }, ContextCompat.getMainExecutor(c)) // main-thread executor per bindToLifecycle contract
            }
        }
    })
}
