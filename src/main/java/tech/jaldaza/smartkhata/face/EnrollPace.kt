/*
 * Drives a pose-by-pose enrollment loop from per-frame head angles and face size. For each frame
 * the caller passes yaw, pitch, face centre and width to see. It returns true once a remaining
 * pose has been held steady, or once a distinct angle has been held off-pose long enough. The
 * caller then captures and reports the captured angles to take, or calls noteMiss if the capture
 * was refused. State carries across these calls: the remaining poses, the saved angle pairs, and
 * counters for small faces, steadiness, off-pose streaks, cooldown and repeated shots; hint holds
 * the prompt set by the latest call and is READY once no pose remains.
 */
package tech.jaldaza.smartkhata.face

import kotlin.math.abs

/**
 * Paces face enrollment: walks through the wanted head poses, decides when a
 * frame is steady enough to capture, and keeps the hint to show the user.
 */
class EnrollPace(val poses: Int = DIRS.size) {

    enum class Dir { CENTER, LEFT, RIGHT, UP, DOWN }

    enum class Hint { HOLD, TURN, CLOSER, LOOK, READY, OBJECT }

    /**
     * Remaining poses are worked in list order, so the wanted pose is the first one not yet taken;
     * with none left it falls back to CENTER.
     */
    fun wanted(): Dir = remaining.firstOrNull() ?: Dir.CENTER
    var hint: Hint = Hint.HOLD
        private set
    var taken = 0
        private set

    /**
     * Clamps the requested count to 1..5 and takes that prefix of DIRS; poses = 3 gives CENTER,
     * LEFT and RIGHT, and 0 still gives CENTER alone.
     */
    private val remaining = DIRS.take(poses.coerceIn(1, DIRS.size)).toMutableList()
    private val saved = ArrayList<Pair<Float, Float>>(poses)
    private var small = 0
    private var stable = 0
    /** Pose the next [take] will try to confirm. */
    private var armed: Dir? = null

    /** Off-pose frame streak, and the yaw of the last one so the streak
     *  needs the same view held. */
    private var offPose = 0
    private var offYaw = Float.NaN
    /** Face centre in the last usable frame. */
    private var cx = Float.NaN
    private var cy = Float.NaN
    /** Refused captures since the last [take]. */
    private var misses = 0
    /** Frames still to skip after a refused capture. */
    private var cool = 0
    /** Shots refused for looking too much like an earlier one. */
    private var sameShot = 0

    fun misses(): Int = misses

    fun see(yaw: Float, pitch: Float, cx: Float, cy: Float, face: Float, frameW: Float): Boolean {
        // Every call clears the previous arming first, so take only honours an arming from the
        // latest see.
        armed = null
        if (remaining.isEmpty()) { hint = Hint.READY; return false }
        // Wait out the cooldown after a refused capture.
        if (cool > 0) {
            cool--
            if (hint != Hint.TURN) hint = Hint.HOLD
            return false
        }
        // With frameW 640 a face narrower than 64 is too small, and the hint only turns to CLOSER
        // on the fourth such frame in a row.
        if (frameW < 1f || face < MIN_FACE * frameW) {
            stable = 0; small++
            hint = if (small >= SMALL_FRAMES) Hint.CLOSER else Hint.HOLD
            return false
        }
        small = 0
        // Movement is judged against the last usable frame's centre, so the first frame never
        // counts as moved; at frameW 640 a shift above 102.4 on either axis counts.
        val moved = !this.cx.isNaN() && (abs(cx - this.cx) > frameW * MOVE ||
                abs(cy - this.cy) > MOVE * frameW)
        this.cx = cx; this.cy = cy
        // A face this large counts as clearly seen, so moving alone does not
        // reset the hold.
        val clear = face >= 0.18f * frameW
        // At frameW 640 a face at least 115.2 wide keeps its hold count through a move.
        if (moved && !clear) stable = 0
        val pose = pick(yaw, pitch)
        if (pose == null) {
            stable = 0
            // Off every remaining pose: after a first shot, a new angle held
            // long enough is taken for the wanted pose.
            if (taken > 0 && distinct(yaw, pitch)) {
                // Turning more than 8 degrees of yaw from the last off-pose frame restarts the
                // streak, so the wanted pose is only armed after one view is held for FALLBACK
                // frames.
                if (!offYaw.isNaN() && abs(yaw - offYaw) > 8f) offPose = 0
                offYaw = yaw
                offPose++
                if (offPose >= FALLBACK) { armed = wanted(); hint = Hint.HOLD; return true }
            } else { offPose = 0; offYaw = Float.NaN }
            hint = Hint.TURN; return false
        }
        offPose = 0; offYaw = Float.NaN
        // With STEADY at 2, the second matching frame in a row arms the pose; a small, off-pose or
        // moved unclear frame resets the count.
        stable++
        // Hold the pose for STEADY frames before arming it.
        if (stable < STEADY) { hint = Hint.HOLD; return false }
        armed = pose; hint = Hint.HOLD
        return true
    }

    /**
     * Confirm the armed pose with the captured frame's angles. True when a new
     * pose is saved; a shot that is not [different] from an earlier one is
     * refused once.
     */
    fun take(yaw: Float, pitch: Float, different: Boolean): Boolean {
        // Arming is consumed here, so a second take without a fresh true from see lands nothing.
        val pose = armed; armed = null
        stable = 0; misses = 0
        // The fallback branch needs at least one saved shot, so the first capture must match its
        // pose outright.
        val landed = pose != null && (matches(pose, yaw, pitch)
                // Or the wanted pose at an angle distinct from every saved shot.
                || (pose == wanted() && distinct(yaw, pitch)))
        if (landed && pose != null && remaining.contains(pose)) {
            // A shot too like an earlier one is refused once.
            if (!different && sameShot < 1) {
                // The first too-similar shot is refused and the next one passes; the counter
                // resets once a pose is saved.
                sameShot++
                hint = Hint.TURN
                return false
            }
            sameShot = 0
            offPose = 0
            remaining.remove(pose); saved.add(yaw to pitch); taken++
            hint = if (remaining.isEmpty()) Hint.READY else Hint.HOLD
            return true
        }
        hint = if (remaining.isEmpty()) Hint.READY else Hint.TURN
        return false
    }

    /**
     * A capture was refused: count the miss and skip a couple of frames
     * before arming again.
     */
    fun noteMiss() {
        // The two skipped frames are counted down in see, which keeps a TURN hint rather than
        // overwriting it with HOLD.
        misses++
        cool = 2
        stable = 0
        armed = null
        hint = Hint.HOLD
    }

    /**
     * The wanted pose if the angles match it, else any other non-centre
     * remaining pose they match.
     */
    private fun pick(yaw: Float, pitch: Float): Dir? {
        val want = wanted()
        // The wanted pose wins; otherwise a different remaining pose may be taken early, but
        // CENTER only when it is the wanted one.
        if (matches(want, yaw, pitch)) return want
        return remaining.firstOrNull { it != Dir.CENTER && it != want && matches(it, yaw, pitch) }
    }

    /** Different enough from EVERY shot kept — see [DISTINCT_YAW]. */
    private fun distinct(yaw: Float, pitch: Float): Boolean =
        saved.isNotEmpty() && saved.all {
            // Example: saved (12, 0) against yaw 15, pitch 3 differs by 3 on both axes, under the
            // 5 limits, so it is not distinct; with nothing saved the result is false.
            abs(yaw - it.first) >= DISTINCT_YAW || abs(pitch - it.second) >= DISTINCT_PITCH
        }

    companion object {
        private val DIRS = listOf(
            Dir.CENTER, Dir.LEFT, Dir.RIGHT, Dir.UP, Dir.DOWN
        )

        /** Smallest usable face, as a fraction of the frame width. */
        const val MIN_FACE = 0.10f
        /** Centre shift, as a fraction of the frame width, that counts as moving. */
        const val MOVE = 0.16f
        /** Similarity at which two shots count as the same. */
        const val SAME = 0.93f
        /** Steady frames needed before a pose is armed. */
        const val STEADY = 2
        /** Small-face frames before the word changes from hold to closer. */
        const val SMALL_FRAMES = 4

        /** Off-pose frames in a row before a distinct angle is taken for the
         *  wanted pose. */
        private const val FALLBACK = 14
        /** Angle difference that makes a shot distinct from a saved one. */
        private const val DISTINCT_YAW = 5f
        private const val DISTINCT_PITCH = 5f

        private const val YAW = 11f
        private const val PITCH = 8f

        /**
         * Positive yaw means LEFT and negative pitch means UP; yaw 0, pitch 0 matches only CENTER,
         * and yaw 12, pitch 0 matches LEFT alone.
         */
        fun matches(dir: Dir, yaw: Float, pitch: Float) = when (dir) {
            Dir.CENTER -> abs(yaw) <= 14f && abs(pitch) <= 24f
            Dir.LEFT -> yaw >= YAW && abs(pitch) <= 28f
            Dir.RIGHT -> yaw <= -YAW && abs(pitch) <= 28f
            Dir.UP -> pitch <= -PITCH && abs(yaw) <= 28f
            Dir.DOWN -> pitch >= PITCH && abs(yaw) <= 28f
        }

        /**
         * Use the nose-based angle unless the matrix estimate agrees in sign
         * and is wider. A missing or implausibly large matrix value, or a
         * near-zero nose angle, keeps the nose angle.
         */
        fun amplify(nose: Float, matrix: Float): Float {
            // Examples: nose 10 with matrix 18 gives 18; with matrix -18 or 60 it gives 10; a nose
            // angle of 2 stays 2 whatever the matrix.
            if (matrix.isNaN() || abs(matrix) > 55f) return nose
            if (abs(nose) < 3f) return nose
            if (nose * matrix <= 0f) return nose   // opposite signs: trust the nose
            return if (abs(matrix) > abs(nose)) matrix else nose
        }
    }
}
