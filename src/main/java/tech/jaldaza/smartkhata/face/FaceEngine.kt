/*
 * Finds faces in camera frames with the MediaPipe face landmarker and turns a chosen face into a
 * fixed-length vector with an ONNX model. look() copies the frame to ARGB, runs detection, tries
 * faces largest first, and returns the first whose mesh passes meshVerdict as a Pose plus five
 * Marks. embed() takes those Marks, warps the face into a SIZE×SIZE crop, converts it to
 * normalized planar floats, runs the session and returns a DIM-length vector. One lock serializes
 * detection, inference and close(). After close() sets dead, every entry point returns Empty or
 * null.
 */
package tech.jaldaza.smartkhata.face

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import tech.jaldaza.smartkhata.face.HumanFace.Pt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class FaceEngine(ctx: Context) {

    /**
     * Written only in close() while holding the lock. It is volatile so unlocked checks on other
     * threads see it, and once it is true it never goes back to false.
     */
    @Volatile private var dead = false

    /**
     * Set only by shared(). When it is true, close() does nothing, so the cached instance stays
     * usable.
     */
    private var shared = false

    private val env: OrtEnvironment? = runCatching { OrtEnvironment.getEnvironment() }.getOrNull()
    /**
     * Any failure here, such as a missing asset or a null env making the !! throw, leaves session
     * null and ready() false instead of failing the constructor.
     */
    private val session: OrtSession? = runCatching {
        val bytes = ctx.assets.open("face/edgeface_s.onnx").use { it.readBytes() }
        // Devices that report at least 2_000_000_000 bytes of total memory and are not in a
        // low-memory state get two intra-op threads and full graph optimization. All other devices
        // get one thread and basic optimization.
        val big = canRun(ctx)
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(if (big) 2 else 1)
            setOptimizationLevel(
                if (big) OrtSession.SessionOptions.OptLevel.ALL_OPT
                else OrtSession.SessionOptions.OptLevel.BASIC_OPT,
            )
        }
        env!!.createSession(bytes, opts)
    }.getOrNull()

    /**
     * Runs in single-image mode and reports up to two faces. Transformation matrices are requested
     * because matrixPose reads them.
     */
    private val landmarker: FaceLandmarker? = runCatching {
        val base = BaseOptions.builder().setModelAssetPath("face/face_landmarker.task").build()
        val opts = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(base)
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(2)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinFacePresenceConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .setOutputFaceBlendshapes(true)
            .setOutputFacialTransformationMatrixes(true)
            .build()
        FaceLandmarker.createFromOptions(ctx, opts)
    }.getOrNull()

    fun ready(): Boolean = session != null && landmarker != null && !dead

    data class Pose(
        val yaw: Float,
        val pitch: Float,
        val cx: Float,
        val cy: Float,
        val size: Float,
        val frameW: Int,
        val frameH: Int,
    )

    data class Marks(
        val leftEye: Pt,
        val rightEye: Pt,
        val nose: Pt,
        val mouthL: Pt,
        val mouthR: Pt,
    )

    sealed class Look {

        data class Human(val pose: Pose, val face: Marks) : Look()
        data object NotHuman : Look()
        data object Small : Look()
        data object Empty : Look()
    }

    /**
     * The caller's frame is never changed or recycled. The work runs on an owned ARGB copy, which
     * is always recycled, and any exception becomes Look.Empty.
     */
    fun look(frame: Bitmap): Look {
        if (dead) return Look.Empty
        val lm = landmarker ?: return Look.Empty
        val owned = argb(frame)
        return try {
            detect(lm, owned)
        } catch (_: Throwable) {
            Look.Empty
        } finally {
            if (!owned.isRecycled) owned.recycle()
        }
    }

    private fun detect(lm: FaceLandmarker, owned: Bitmap): Look {
        val mp = BitmapImageBuilder(owned).build()
        try {
            // dead is checked again inside the lock, because close() may run between the unlocked
            // check in look() and this point.
            val result = synchronized(lock) { if (dead) null else lm.detect(mp) } ?: return Look.Empty
            // If no matrices are returned, mats.getOrNull(i) yields null and matrixPose falls back
            // to zero angles.
            val mats = result.facialTransformationMatrixes().orElse(emptyList<FloatArray>())
            val faces = result.faceLandmarks()
            if (faces.isEmpty()) return Look.Empty
            // Faces are tried in order of descending box area. For example, with areas 900 and
            // 4000 the face with area 4000 is tested first.
            val order = faces.indices.sortedByDescending { boxOf(faces[it], owned.width, owned.height).area }
            var small = false
            for (i in order) {
                val lmarks = faces[i]
                // seen() reads landmark indices up to 291, so meshes with fewer than 300 points
                // are skipped.
                if (lmarks.size < 300) continue
                val seen = seen(lmarks, owned.width, owned.height, mats.getOrNull(i))
                // The first YES wins. SMALL is returned only if no face passes and at least one
                // was too small.
                when (meshVerdict(seen.sample)) {
                    HumanFace.Verdict.YES -> return Look.Human(seen.pose, seen.marks)
                    HumanFace.Verdict.SMALL -> small = true
                    HumanFace.Verdict.NO -> Unit
                }
            }
            return if (small) Look.Small else Look.Empty
        } finally {
            runCatching { mp.close() }
        }
    }

    fun embed(frame: Bitmap, face: Marks): FloatArray? {
        if (dead) return null
        val net = session ?: return null
        val e = env ?: return null
        val soft = software(frame)
        return try {
            // Alignment and inference both run under the lock, so they never overlap detection or
            // close().
            synchronized(lock) { embedLocked(net, e, soft, face) }
        } catch (_: Throwable) {
            null
        } finally {
            if (soft != frame) soft.recycle()
        }
    }

    private fun embedLocked(
        net: OrtSession,
        e: OrtEnvironment,
        soft: Bitmap,
        face: Marks,
    ): FloatArray? {
        if (dead) return null
        val crop = align(soft, face) ?: return null
        return try {
            val chw = chw(crop)
            // Holds 3*112*112 = 37632 floats, which is 150528 bytes, in a direct buffer using
            // native byte order.
            val buf = ByteBuffer.allocateDirect(chw.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            buf.put(chw); buf.rewind()
            // The tensor is NCHW with shape [1, 3, 112, 112] and is fed to the model input named
            // "input".
            val shape = longArrayOf(1, 3, SIZE.toLong(), SIZE.toLong())
            OnnxTensor.createTensor(e, buf, shape).use { input ->
                net.run(mapOf("input" to input)).use { out ->
                    val vec = asVector(out[0].value) ?: return null
                    if (vec.size != DIM) return null
                    // The output is copied before it is passed on, so the result does not refer to
                    // the session's output array.
                    FaceEmbed.unit(vec.copyOf())
                }
            }
        } finally {
            if (crop != soft) crop.recycle()
        }
    }

    /**
     * Runs one full embedding on a blank SIZE×SIZE bitmap, using landmark positions that lie
     * inside that square, and discards the result.
     */
    fun warmup() {
        if (dead || session == null) return
        val blank = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        try {
            embed(
                blank,
                Marks(Pt(38f, 52f), Pt(74f, 52f), Pt(56f, 72f), Pt(42f, 92f), Pt(71f, 92f)),
            )
        } finally {
            blank.recycle()
        }
    }

    /**
     * Shared by detect, embedLocked and close().
     */
    private val lock = Any()
    fun close() {
        if (shared) return
        synchronized(lock) {
            dead = true
            runCatching { session?.close() }
            runCatching { landmarker?.close() }
        }
    }

    private data class Seen(val pose: Pose, val marks: Marks, val sample: HumanFace.Sample)

    private fun seen(
        lm: List<NormalizedLandmark>,
        w: Int,
        h: Int,
        matrix: FloatArray?,
    ): Seen {

        /**
         * Converts normalized landmark coordinates to pixels. For example, x = 0.5 in a
         * 640-pixel-wide frame gives 320.
         */
        fun px(i: Int) = Pt(lm[i].x() * w, lm[i].y() * h)

        /**
         * Each pair is ordered by x, so leftEye and mouthL are always the points further left in
         * the image, whatever order the mesh gives them in.
         */
        val a = px(33); val b = px(263)
        val (leftEye, rightEye) = if (a.x <= b.x) a to b else b to a
        val nose = px(1)
        val c = px(61); val d = px(291)
        val (mouthL, mouthR) = if (c.x <= d.x) c to d else d to c

        val box = boxOf(lm, w, h)

        /**
         * The eye gap is floored at 1 so the divisions below never divide by zero.
         */
        val gap = hypot(rightEye.x - leftEye.x, rightEye.y - leftEye.y).coerceAtLeast(1f)
        val ecx = (leftEye.x + rightEye.x) / 2f
        val ecy = (leftEye.y + rightEye.y) / 2f
        /**
         * The nose's horizontal offset from the eye midpoint is measured in eye gaps and scaled by
         * 70. For example, an offset of 10 px with a gap of 50 gives 0.2*70 = 14.
         */
        val noseYaw = (nose.x - ecx) / gap * 70f
        /**
         * An offset of 0.62 gaps below the eye midpoint counts as level. For example, 31 px below
         * with a gap of 50 gives (0.62-0.62)*55 = 0.
         */
        val nosePitch = ((nose.y - ecy) / gap - 0.62f) * 55f
        /**
         * Pose receives the amplified angles, while Sample keeps the raw nose-based estimates.
         */
        val (mx, mp) = matrixPose(matrix)
        val yaw = EnrollPace.amplify(noseYaw, mx)
        val pitch = EnrollPace.amplify(nosePitch, mp)

        val sample = HumanFace.Sample(
            boxW = box.w,
            boxH = box.h,
            frameW = w,
            frameH = h,
            yaw = noseYaw,
            pitch = nosePitch,
            leftEye = leftEye,
            rightEye = rightEye,
            nose = nose,
            mouth = Pt((mouthL.x + mouthR.x) / 2f, (mouthL.y + mouthR.y) / 2f),
        )
        return Seen(
            Pose(yaw, pitch, box.cx, box.cy, box.w, w, h),
            Marks(leftEye, rightEye, nose, mouthL, mouthR),
            sample,
        )
    }

    private fun matrixPose(matrix: FloatArray?): Pair<Float, Float> {
        // If the matrix is missing or has fewer than 16 values, both angles are zero.
        if (matrix == null || matrix.size < 16) return 0f to 0f
        val r02 = matrix[8]; val r12 = matrix[9]; val r22 = matrix[10]
        // For example, r02 = 1 and r22 = 1 give a yaw of 45 degrees, and r12 = 0 gives a pitch of
        // 0.
        val yaw = Math.toDegrees(atan2(r02.toDouble(), r22.toDouble())).toFloat()
        val pitch = Math.toDegrees(atan2(-r12.toDouble(), hypot(r02.toDouble(), r22.toDouble()))).toFloat()
        return yaw to pitch
    }

    private data class Box(val w: Float, val h: Float, val cx: Float, val cy: Float, val area: Float)

    private fun boxOf(lm: List<NormalizedLandmark>, w: Int, h: Int): Box {
        /**
         * Bounds start inverted, so the first landmark inside 0..1 sets them. Points outside 0..1
         * can widen the box past the frame.
         */
        var x0 = 1f; var y0 = 1f; var x1 = 0f; var y1 = 0f
        for (p in lm) {
            val x = p.x(); val y = p.y()
            if (x < x0) x0 = x; if (y < y0) y0 = y
            if (x > x1) x1 = x; if (y > y1) y1 = y
        }
        val bw = (x1 - x0) * w; val bh = (y1 - y0) * h
        return Box(bw, bh, w * ((x0 + x1) * 0.5f), h * ((y0 + y1) * 0.5f), bw * bh)
    }

    private fun meshVerdict(s: HumanFace.Sample): HumanFace.Verdict {
        val le = s.leftEye ?: return HumanFace.Verdict.NO
        val re = s.rightEye ?: return HumanFace.Verdict.NO
        val eyes = hypot(re.x - le.x, re.y - le.y)
        // A face whose eyes are less than 12 px apart, or whose box is under 56 px on either side,
        // counts as SMALL.
        if (eyes < 12f || s.boxW < 56f || s.boxH < 56f) return HumanFace.Verdict.SMALL
        // A box covering more than 98% of the frame on both axes is rejected. In a 640×480 frame,
        // that means a box wider than 627.2 and taller than 470.4.
        if (s.frameW > 0 && s.boxW > s.frameW * 0.98f && s.boxH > s.frameH * 0.98f) {
            return HumanFace.Verdict.NO
        }
        return HumanFace.Verdict.YES
    }

    /**
     * A recycled input yields a 1×1 placeholder. If the copy fails, a blank bitmap of the source
     * size is used, and any intermediate software copy is recycled here.
     */
    private fun argb(frame: Bitmap): Bitmap {
        if (frame.isRecycled) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val src = if (frame.config == Bitmap.Config.ARGB_8888) frame else software(frame)
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(src.width.coerceAtLeast(1), src.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        if (src != frame && !src.isRecycled) src.recycle()
        return out
    }

    private fun align(frame: Bitmap, f: Marks): Bitmap? {
        val m = FaceAlign.similarity(floatArrayOf(
            f.leftEye.x, f.leftEye.y, f.rightEye.x, f.rightEye.y,
            f.nose.x, f.nose.y, f.mouthL.x, f.mouthL.y,
            f.mouthR.x, f.mouthR.y,
        )) ?: return null
        // Transforms whose |m[0]| + |m[3]| is below 0.05 are rejected, and embed then returns
        // null.
        if (abs(m[0]) + abs(m[3]) < 0.05f) return null
        // The six values fill the Android Matrix in the order scaleX, skewX, transX, skewY,
        // scaleY, transY, with an affine bottom row. Crop pixels that no frame pixel maps to stay
        // transparent.
        val mat = Matrix().apply { setValues(floatArrayOf(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f)) }
        val crop = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        Canvas(crop).drawBitmap(frame, mat, paint)
        return crop
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Writes the R, G and B planes one after another, each SIZE*SIZE long, and drops alpha. Each
     * byte maps from 0..255 to -1..1, so 0 becomes -1 and 255 becomes 1.
     */
    private fun chw(face: Bitmap): FloatArray {
        val area = SIZE * SIZE
        val px = IntArray(area)
        face.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
        val out = FloatArray(3 * area)
        var i = 0
        for (p in px) {
            out[i] = (((p shr 16) and 0xFF) - 127.5f) / 127.5f
            out[area + i] = (((p shr 8) and 0xFF) - 127.5f) / 127.5f
            out[area * 2 + i] = (((p) and 0xFF) - 127.5f) / 127.5f
            i++
        }
        return out
    }

    /**
     * Accepts either a flat output or the first row of a batched output. Any other type yields
     * null.
     */
    private fun asVector(value: Any?): FloatArray? = when (value) {
        is FloatArray -> value
        is Array<*> -> value.firstOrNull() as? FloatArray
        else -> null
    }

    /**
     * Hardware bitmaps cannot be read pixel by pixel, so they are copied to ARGB_8888. If the copy
     * fails, the original is returned.
     */
    private fun software(frame: Bitmap): Bitmap {
        if (frame.config != Bitmap.Config.HARDWARE) return frame
        return frame.copy(Bitmap.Config.ARGB_8888, true) ?: frame
    }

    companion object {
        const val DIM = 512
        const val SIZE = 112

        /**
         * Double-checked locking: the volatile read in the fast path avoids taking gate once an
         * instance is built.
         */
        @Volatile private var cached: FaceEngine? = null

        private val gate = Any()

        fun shared(ctx: Context): FaceEngine {
            cached?.let { return it }
            synchronized(gate) {
                cached?.let { return it }
                // Uses the application context, so the cached instance does not hold on to a
                // shorter-lived context.
                val built = FaceEngine(ctx.applicationContext)
                built.shared = true
                // The instance is warmed up and marked shared before it is published to cached.
                built.warmup()
                cached = built
                return built
            }
        }

        fun canRun(ctx: Context): Boolean {
            val am = ctx.getSystemService(ActivityManager::class.java) ?: return false
            val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            if (info.lowMemory) return false
            return info.totalMem >= 2_000_000_000L
        }

        /**
         * Keeps the aspect ratio and makes the longer side equal to maxSide. For example, 1280×720
         * gives s = 0.375 and a 480×270 result. A bitmap that is already small enough is returned
         * itself, not copied.
         */
        fun shrink(src: Bitmap, maxSide: Int = 480): Bitmap {
            val side = maxOf(src.width, src.height)
            if (side <= maxSide || side < 1) return src
            val s = maxSide.toFloat() / side
            val w = (src.width * s).toInt().coerceAtLeast(1)
            val h = (src.height * s).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(src, w, h, true)
        }
    }
}
