/*
 * Unit tests that fix the pure face rules with plain numbers. EnrollPace decides, frame by frame,
 * when a pose is armed and when a shot is taken. FaceAlign fits a similarity transform to five
 * landmark points. FaceAsk turns a match into an open or ask decision and counts answer streaks.
 * FaceEmbed turns a gray frame into a vector, compares vectors by cosine and blends them. Each
 * test builds its own EnrollPace, so its hold, miss and pose state starts fresh; the tests call
 * take only after two steady looks.
 */
package tech.jaldaza.smartkhata.face

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.jaldaza.smartkhata.face.EnrollPace.Dir
import tech.jaldaza.smartkhata.face.EnrollPace.Hint

class FaceRulesTest {
    /**
     * look passes 0, 240 and 640 as see's second, fourth and sixth arguments, so a test varies
     * only yaw, cx and face; the defaults are cx 320 and face 200.
     */
    private fun EnrollPace.look(yaw: Float, cx: Float = 320f, face: Float = 200f) = see(yaw, 0f, cx, 240f, face, 640f)
    /**
     * Two steady zero-yaw frames arm the pose, then take is called with true as its third
     * argument; its result is ignored, so this only moves the pace past the center shot.
     */
    private fun EnrollPace.takeCenter() { look(0f); look(0f); take(0f, 0f, true) }

    /**
     * The first frame only starts the hold and the second arms it. A second take with no new
     * frames returns false, so one armed pose yields exactly one shot, and LEFT is wanted after
     * the center shot.
     */
    @Test fun steadyPoseIsArmedOnceAndTaken() {
        val p = EnrollPace(3)
        assertFalse(p.look(0f))
        assertTrue(p.look(0f))
        assertTrue(p.take(0f, 0f, true))
        assertFalse(p.take(0f, 0f, true))
        assertEquals(Dir.LEFT, p.wanted())
    }

    /**
     * With 0 passed to the constructor, the single center shot is enough to reach READY, and after
     * that look no longer arms.
     */
    @Test fun lastPoseMakesItReady() {
        val p = EnrollPace(0)
        p.takeCenter()
        assertEquals(Hint.READY, p.hint)
        assertFalse(p.look(0f))
    }

    /**
     * A 50-wide face still gets HOLD on frames one to three; only the fourth frame switches the
     * hint to CLOSER.
     */
    @Test fun smallFaceAsksToComeCloserOnTheFourthFrame() {
        val p = EnrollPace()
        repeat(3) { p.look(0f, face = 50f) }
        assertEquals(Hint.HOLD, p.hint)
        p.look(0f, face = 50f)
        assertEquals(Hint.CLOSER, p.hint)
    }

    /**
     * With a 100-wide face, moving cx from 100 to 300 restarts the hold, so only the following
     * steady frame arms. With the default 200-wide face, the same move arms at once.
     */
    @Test fun movingRestartsTheHoldUnlessTheFaceIsClear() {
        val p = EnrollPace()
        p.look(0f, cx = 100f, face = 100f)
        assertFalse(p.look(0f, cx = 300f, face = 100f))
        assertTrue(p.look(0f, cx = 300f, face = 100f))
        val q = EnrollPace()
        q.look(0f, cx = 100f)
        assertTrue(q.look(0f, cx = 300f))
    }

    /**
     * A steady yaw of 20 arms and is taken even though center was wanted first; CENTER then stays
     * the wanted direction.
     */
    @Test fun anotherRemainingPoseMayBeTakenEarly() {
        val p = EnrollPace(3)
        p.look(20f)
        assertTrue(p.look(20f))
        assertTrue(p.take(20f, 0f, true))
        assertEquals(Dir.CENTER, p.wanted())
    }

    /**
     * Thirteen frames at yaw 7 never arm and leave the TURN hint. The fourteenth arms, the shot at
     * 7 is accepted, and RIGHT becomes the wanted direction.
     */
    @Test fun offPoseTurnsThenFallsBackToAHeldDistinctAngle() {
        val p = EnrollPace(3)
        p.takeCenter()
        repeat(13) { assertFalse(p.look(7f)) }
        assertEquals(Hint.TURN, p.hint)
        assertTrue(p.look(7f))
        assertTrue(p.take(7f, 0f, true))
        assertEquals(Dir.RIGHT, p.wanted())
    }

    /**
     * A take with false as the third argument is refused once with TURN; after two more frames the
     * same call succeeds.
     */
    @Test fun tooSimilarShotIsRefusedOnce() {
        val p = EnrollPace(3)
        p.look(0f); p.look(0f)
        assertFalse(p.take(0f, 0f, false))
        assertEquals(Hint.TURN, p.hint)
        p.look(0f); p.look(0f)
        assertTrue(p.take(0f, 0f, false))
    }

    /**
     * One noteMiss counts one miss. The next two frames are skipped, the third restarts the hold
     * and the fourth arms, which gives false, false, false, true.
     */
    @Test fun refusedCaptureSkipsTwoFrames() {
        val p = EnrollPace()
        p.look(0f); p.look(0f)
        p.noteMiss()
        assertEquals(1, p.misses())
        assertEquals(listOf(false, false, false, true), List(4) { p.look(0f) })
    }

    /**
     * The second value replaces the first only when it has the same sign and is wider (18 over
     * 10), and not when it is as wide as 60. A first value of 2 keeps 2 even against 18.
     */
    @Test fun amplifyTrustsTheNoseUnlessTheMatrixAgreesWider() {
        assertEquals(18f, EnrollPace.amplify(10f, 18f))
        assertEquals(10f, EnrollPace.amplify(10f, 8f))
        assertEquals(10f, EnrollPace.amplify(10f, -18f))
        assertEquals(10f, EnrollPace.amplify(10f, 60f))
        assertEquals(2f, EnrollPace.amplify(2f, 18f))
    }

    /**
     * These five x,y pairs are the points the fitted transform must reproduce from src.
     */
    private val dst = floatArrayOf(38.2946f, 51.6963f, 73.5318f, 51.5014f, 56.0252f, 71.7366f, 41.5493f, 92.3655f, 70.7299f, 92.2041f)

    @Test fun alignmentUndoesRotationScaleAndShift() {
        // Each src point is dst turned a quarter turn, doubled and shifted (x = 100 − 2y, y = 50 +
        // 2x), so an exact similarity back to dst exists.
        val src = FloatArray(10) { i -> if (i % 2 == 0) 100f - 2 * dst[i + 1] else 50f + 2 * dst[i - 1] }
        // similarity returns six numbers read as two rows: a, b, tx and c, d, ty.
        val (a, b, tx, c, d, ty) = FaceAlign.similarity(src)!!.toList()
        val back = FloatArray(10) { i ->
            val x = src[i - i % 2]; val y = src[i - i % 2 + 1]
            if (i % 2 == 0) a * x + b * y + tx else c * x + d * y + ty
        }
        assertArrayEquals(dst, back, 1e-3f)
        // Eight values (four points) give null, and so do five identical points, where no
        // transform can be fitted.
        assertNull(FaceAlign.similarity(FloatArray(8)))
        assertNull(FaceAlign.similarity(FloatArray(10) { 7f }))
    }
    /**
     * Kotlin's List only declares component1 to component5, so the six-way destructuring above
     * needs this.
     */
    private operator fun List<Float>.component6() = this[5]

    /**
     * call gives OPEN for 0.8/0.2, ASK for 0.8/0.1 and NONE for 0.74/0.5. Without the flag,
     * openNow opens at a count of 1 and askNow needs a count of 2. With the flag, askNow asks at a
     * count of 1 even where call would give OPEN, and openNow does not open even at 5. Nothing is
     * asked at 0.7/0.5.
     */
    @Test fun askOrOpenOnAMatch() {
        assertEquals(FaceAsk.Call.OPEN, FaceAsk.call(0.8f, 0.2f))
        assertEquals(FaceAsk.Call.ASK, FaceAsk.call(0.8f, 0.1f))
        assertEquals(FaceAsk.Call.NONE, FaceAsk.call(0.74f, 0.5f))
        assertTrue(FaceAsk.openNow(false, 0.8f, 0.2f, 1))
        assertFalse(FaceAsk.openNow(true, 0.8f, 0.2f, 5))
        assertFalse(FaceAsk.askNow(false, 0.8f, 0.1f, 1))
        assertTrue(FaceAsk.askNow(false, 0.8f, 0.1f, 2))
        assertFalse(FaceAsk.askNow(false, 0.8f, 0.2f, 5))
        assertTrue(FaceAsk.askNow(true, 0.8f, 0.2f, 1))
        assertFalse(FaceAsk.askNow(true, 0.7f, 0.5f, 9))
    }

    /**
     * A repeated key raises the count (a, 2 then a gives a, 3), a new key restarts at 1, and null
     * resets to an empty key and 0. afterListen maps the Hear entries, in declaration order, to
     * open, look and stay.
     */
    @Test fun streakAndReply() {
        assertEquals("a" to 3, FaceAsk.streak("a", 2, "a"))
        assertEquals("b" to 1, FaceAsk.streak("a", 2, "b"))
        assertEquals("" to 0, FaceAsk.streak("a", 2, null))
        assertEquals(listOf("open", "look", "stay"), FaceAsk.Hear.entries.map(FaceAsk::afterListen))
    }

    /**
     * Builds a w-by-h frame with one byte per pixel in row-major order: index it gives x = it % w
     * and y = it / w.
     */
    private fun frame(w: Int, h: Int, px: (Int, Int) -> Int) = ByteArray(w * h) { px(it % w, it / w).toByte() }

    @Test fun embeddingIgnoresLightingGainButNotTheFace() {
        // A disc of radius 40 (40² = 1600) at level 100 on a background of 30, with every pixel
        // multiplied by gain.
        val blob = { cx: Int, cy: Int, gain: Int ->
            val f = frame(640, 480) { x, y -> gain * if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < 1600) 100 else 30 }
            FaceEmbed.fromGray(f, 640, 480, 640)!!
        }
        val v = blob(290, 210, 1)
        assertEquals(FaceEmbed.DIM, v.size)
        // Doubling the gain leaves the cosine at 1, while moving the disc by 60 in x and y drops
        // it below 0.5.
        assertEquals(1f, FaceEmbed.cosine(v, blob(290, 210, 2)), 1e-4f)
        assertTrue(FaceEmbed.cosine(v, blob(350, 270, 1)) < 0.5f)
    }

    @Test fun embeddingRejectsSmallOrShortFrames() {
        // A 59×59 frame and a buffer shorter than 640×480 both give null.
        assertNull(FaceEmbed.fromGray(ByteArray(59 * 59), 59, 59, 59))
        assertNull(FaceEmbed.fromGray(ByteArray(640 * 300), 640, 480, 640))
    }

    /**
     * Blending (1, 0) toward (0, 1) equals the unit vector of (0.82, 0.18), an 18% step before
     * normalising. A sample of another length returns the stored array itself.
     */
    @Test fun learnBlendsTowardTheSample() {
        val stored = floatArrayOf(1f, 0f)
        val out = FaceEmbed.learn(stored, floatArrayOf(0f, 1f))
        assertArrayEquals(FaceEmbed.unit(floatArrayOf(0.82f, 0.18f)), out, 1e-6f)
        assertSame(stored, FaceEmbed.learn(stored, floatArrayOf(1f)))
    }
}
