package tech.jaldaza.smartkhata.face

/**
 * Tells a real human face from a detector hit that is too small, oddly shaped, at an
 * implausible angle or with badly placed landmarks.
 *
 * Pure and stateless: [check] gives a [Verdict], [accept] is true only for [Verdict.YES].
 */
object HumanFace {

    /** A landmark position in image pixels. */
    data class Pt(val x: Float, val y: Float)

    /** Everything the gate needs. */
    data class Sample(
        val boxW: Float, val boxH: Float,        // bounding-box size, px
        val frameW: Int, val frameH: Int,        // analyzed frame size, px
        val yaw: Float, val pitch: Float,        // head angles, degrees
        val leftEye: Pt?, val rightEye: Pt?, val nose: Pt?, val mouth: Pt?,
    )

    private const val MIN_SIDE_PX = 56f       // minimum box width
    private const val MIN_HEIGHT_PX = 64f     // minimum box height
    private const val MIN_AREA_FRAC = 0.012f   // ~1.2% of the frame area

    /** YES = accepted face, SMALL = face-shaped but too small, NO = not a plausible face. */
    enum class Verdict { YES, SMALL, NO }

    /** Shape, angle and landmark layout checks. */
    private fun shaped(s: Sample): Boolean {
        if (s.frameW < 1 || s.frameH < 1) return false
        if (s.boxW < 8f || s.boxH < 8f) return false                              // unreadable-small fragment
        val aspect = s.boxW / s.boxH
        if (aspect < 0.55f || aspect > 1.55f) return false                        // not a human profile box
        // Nearly full-frame box.
        if (s.boxW * s.boxH > s.frameW.toFloat() * s.frameH * 0.88f) return false
        if (kotlin.math.abs(s.yaw) > 62f) return false
        if (s.pitch < -38f || s.pitch > 46f) return false
        // Both eyes and the nose are required; the mouth is optional.
        val left = s.leftEye ?: return false
        val right = s.rightEye ?: return false
        val nose = s.nose ?: return false
        val eyeDist = kotlin.math.hypot(right.x - left.x, right.y - left.y)
        if (eyeDist < s.boxW * 0.12f || eyeDist > s.boxW * 0.9f) return false
        if (kotlin.math.abs(left.y - right.y) > 0.72f * eyeDist) return false
        val midX = (left.x + right.x) / 2f
        val midY = (left.y + right.y) / 2f
        if (kotlin.math.abs(nose.x - midX) > 1.05f * eyeDist) return false
        if (nose.y < midY - 0.4f * eyeDist) return false
        if (nose.y > 2f * eyeDist + midY) return false
        val mouth = s.mouth ?: return true
        if (mouth.y < nose.y - 0.45f * eyeDist) return false
        return !(mouth.y > nose.y + 2.8f * eyeDist)
    }

    /** True only when [check] returns [Verdict.YES]. */
    fun accept(s: Sample): Boolean = check(s) == Verdict.YES

    /** NO when the sample is not shaped like a face, SMALL when it is below the size bars,
     * else YES. */
    fun check(s: Sample): Verdict {
        if (!shaped(s)) return Verdict.NO
        val boxArea = s.boxW * s.boxH
        val frameArea = s.frameW.toFloat() * s.frameH
        val small = s.boxW < MIN_SIDE_PX || s.boxH < MIN_HEIGHT_PX || boxArea < MIN_AREA_FRAC * frameArea
        return if (small) Verdict.SMALL else Verdict.YES
    }
}
