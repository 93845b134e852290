/*
 * STAND-IN for the device camera, which Robolectric lacks. Robolectric shadows of CameraX's
 * ProcessCameraProvider: getInstance answers at once, and a binding hands each bound ImageAnalysis's
 * analyser, on its own executor, the image given to FakeCamera.show (a PNG, read as a YUV_420_888
 * frame whose luma plane is the image's brightness) as its frames, one at a time (the next comes
 * after the analyser closes the last, as with KEEP_ONLY_LATEST), until unbindAll. Use with
 * @Config(shadows = [FakeCamera.Provider::class, FakeCamera.ProviderCompanion::class],
 * instrumentedPackages = ["androidx.camera.lifecycle"]).
 */
package tech.jaldaza.smartkhata.stub

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object FakeCamera {
    private class Yuv(val w: Int, val h: Int, val y: ByteArray)
    private class Sink(val exec: Executor, val analyzer: ImageAnalysis.Analyzer) { val busy = AtomicBoolean(false) }

    @Volatile private var image: Yuv? = null
    private val sinks = CopyOnWriteArrayList<Sink>()

    /** From now on the camera sees [png]. */
    fun show(png: File) {
        val img = ImageIO.read(png) ?: error("not an image: $png")
        val w = img.width and 1.inv()
        val h = img.height and 1.inv()
        image = Yuv(w, h, ByteArray(w * h) { i ->
            val rgb = img.getRGB(i % w, i / w)
            ((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte()
        })
    }

    init {
        Thread {
            while (true) {
                Thread.sleep(100)
                val yuv = image ?: continue
                for (s in sinks) {
                    if (!s.busy.compareAndSet(false, true)) continue
                    try { s.exec.execute { s.analyzer.analyze(Frame(yuv.w, yuv.h, yuv.y) { s.busy.set(false) }) } }
                    catch (_: RejectedExecutionException) { sinks.remove(s) }
                }
            }
        }.apply { isDaemon = true; name = "fake-camera" }.start()
    }

    /** One YUV_420_888 frame of [w]×[h] with luma plane [y]; [closed] runs when the analyser closes it. */
    class Frame(private val w: Int, private val h: Int, private val y: ByteArray, private val closed: () -> Unit = {}) : ImageProxy {
        private var crop = Rect(0, 0, w, h)
        private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        override fun close() = closed()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        // Neutral chroma: the picture's colour is not kept, only its brightness.
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = (w / 2 * (h / 2)).let { n ->
            arrayOf(plane(y, w), plane(ByteArray(n) { -128 }, w / 2), plane(ByteArray(n) { -128 }, w / 2))
        }
        override fun getImageInfo() = throw UnsupportedOperationException("no frame metadata")
        override fun getImage() = null
    }

    @Implements(ProcessCameraProvider::class)
    class Provider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
            for (analysis in useCases.filterIsInstance<ImageAnalysis>()) {
                fun field(name: String) = ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analysis)
                val analyzer = field("mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: continue
                sinks += Sink(field("mSubscribedAnalyzerExecutor") as Executor, analyzer)
            }
            return null
        }

        @Implementation
        fun unbindAll() = sinks.clear()
    }

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
    class ProviderCompanion {
        @Implementation
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(
            ProcessCameraProvider::class.java.getDeclaredField("sAppInstance").apply { isAccessible = true }.get(null) as ProcessCameraProvider)
    }
}
