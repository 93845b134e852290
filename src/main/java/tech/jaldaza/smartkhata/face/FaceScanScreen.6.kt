/*
 * Binds a CameraX preview and an analyzer that classifies each frame with FaceEngine and turns
 * frames with a human face into embedding samples. Hints and samples are posted to the main thread
 * and delivered only while alive is still true. With no EnrollPace, samples are spaced at least
 * 180 ms apart. With a pace, it judges the pose and decides whether each sample is kept. readEmbed
 * separately turns the first plane of a frame into an embedding.
 */
package tech.jaldaza.smartkhata.face

import android.content.Context
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import tech.jaldaza.smartkhata.core.CrashLog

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
        // Captured by the analyzer lambda, so the last accepted embedding and the last sample time
        // persist across frames of this binding only.
        val lastEmb = arrayOfNulls<FloatArray>(1)
        var lastAt = 0L
        analysis.setAnalyzer(exec) { proxy ->
            // If the camera is no longer wanted, just release the frame.
            if (!alive.get() || !enabled()) {
                proxy.close(); return@setAnalyzer
            }
            val engine = engineRef[0]
            // Frames that arrive before the engine is set or ready are released without work.
            if (engine == null || !engine.ready()) { proxy.close(); return@setAnalyzer }
            var sample: FloatArray? = null
            var emitHint: EnrollPace.Hint? = null
            try {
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
                                if (now - lastAt < 180) emitHint = EnrollPace.Hint.HOLD
                                else { lastAt = now; sample = engine.embed(small, look.face) }
                            } else if (!p.see(look.pose.yaw, look.pose.pitch, look.pose.cx, look.pose.cy, look.pose.size, look.pose.frameW)) {
                                emitHint = p.hint
                            } else {
                                val emb = engine.embed(small, look.face)
                                if (emb == null) { p.noteMiss(); emitHint = p.hint }
                                else {
                                    val prev = lastEmb[0]
                                    // The first embedding, or one with cosine below 0.93 to the
                                    // last kept one, counts as varied; 0.95 does not. Only
                                    // embeddings that take accepts become the new reference.
                                    val varied = prev == null || FaceEmbed.cosine(prev, emb) < 0.93f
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
            } catch (_: Throwable) { sample = null }
            // Each frame is closed exactly once on this path so the camera keeps delivering new
            // ones.
            proxy.close()
            if (!alive.get()) return@setAnalyzer
            val mainExec = ContextCompat.getMainExecutor(ctx)
            // alive is checked again inside the posted task because teardown can happen between
            // posting and running.
            emitHint?.let { h -> mainExec.execute { if (alive.get()) onHint(h) } }
            sample?.let { s -> mainExec.execute { if (alive.get()) onSample(s) } }
        }
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA
        // Unbinding first releases whatever use cases were bound before, so only this preview and
        // analysis stay attached.
        provider.unbindAll()
        provider.bindToLifecycle(owner, selector, preview, analysis)
    }.onFailure { CrashLog.log(context, "face camera", it) }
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
