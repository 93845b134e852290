/*
 * Exercises the face features under Robolectric and Compose without a model. Synthetic luma
 * frames, built as seeded 8-by-8 blocks plus optional noise, go to the analyser that the camera
 * hook hands over. The host rule runs outside the compose rule, so the app, its graph and the
 * server stub exist before any content is set.
 */
package tech.jaldaza.smartkhata.face

import android.Manifest
import android.content.ContextWrapper
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import java.util.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.jaldaza.smartkhata.HostRule
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.stub.FakeCamera

/** The face jobs on the model-free path: synthetic luma frames handed to the camera's analyser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FaceJobsTest {
    private val rule = createComposeRule()
    /**
     * Set by the camera hook when a screen binds its analyser; show pushes frames into it.
     */
    private var analyzer: ImageAnalysis.Analyzer? = null
    private val host = object : HostRule() {
        override fun before() {
            super.before()
            // Permission and hook are set here, so both are in place before any content is set.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            FaceTestHooks.camera = { analyzer = it }
        }
        override fun after() { FaceTestHooks.camera = null; super.after() }
    }
    private val app get() = host.app
    private val g get() = app.graph
    private val s get() = host.server

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(rule)

    /** A face: blocks of luma drawn from [face], with pixel noise of up to [noise] levels. */
    private fun plane(face: Int, noise: Int = 0): ByteArray {
        // Seeded by face id, so the same face always yields the same block levels.
        val r = Random(face.toLong())
        // One random luma level per 8-by-8 block, giving 20 by 15 blocks for a 160 by 120 frame.
        val grid = IntArray((W / 8) * (H / 8)) { r.nextInt(256) }
        // Noise uses its own seed. With noise 0, nextInt(1) is always 0, so the frame is the bare
        // face.
        val n = Random(face * 31L + noise)
        return ByteArray(W * H) { i ->
            (grid[(i / W / 8) * (W / 8) + i % W / 8] + n.nextInt(2 * noise + 1) - noise).coerceIn(0, 255).toByte()
        }
    }

    /**
     * The reference vector from a clean frame; fails if no embedding is read.
     */
    private fun vec(face: Int, noise: Int = 0) = readEmbed(FakeCamera.Frame(W, H, plane(face, noise)))!!

    /** One camera frame, at camera pace. */
    private fun show(y: ByteArray) {
        // Advancing the main looper 200 ms first gives each frame the spacing of a live camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        analyzer!!.analyze(FakeCamera.Frame(W, H, y))
        rule.waitForIdle()
    }

    private fun text(id: Int) = app.getString(id)

    @Test fun enrolledFaceOpensItsCustomer() {
        g.faces.enrollAll("k1", "Asha", listOf(vec(1)))
        g.faces.enrollAll("k2", "Bina", listOf(vec(2)))
        g.prefs.faceConfirmOn = false
        var opened: String? = null
        rule.setContent { FaceScanScreen(g, {}, { opened = it }) }
        rule.waitForIdle()
        // A noisy view of face 2 is still nearest the second enrolment, and with confirmation off
        // it opens at once.
        show(plane(2, noise = 3))
        rule.waitUntil(5_000) { opened != null }
        assertEquals("k2", opened)
    }

    @Test fun nearTieAsksAndTheSpokenNameOpens() {
        g.faces.enrollAll("k1", "Asha", listOf(vec(1)))
        // Both enrolments come from face 1, the second only noisier, so their scores nearly tie.
        g.faces.enrollAll("k2", "Bina", listOf(vec(1, noise = 6)))
        g.prefs.faceConfirmOn = false
        g.prefs.voiceOn = false
        val answer = CompletableDeferred<String>()
        // Listening suspends until the test completes the answer.
        VoiceTestHooks.listen = { ListenResult.ok(listOf(VoiceFlow.Heard(answer.await(), 1f))) }
        var opened: String? = null
        rule.setContent { FaceScanScreen(g, {}, { opened = it }) }
        rule.waitForIdle()
        show(plane(1)); show(plane(1))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Bina").fetchSemanticsNodes().size == 1 }
        // Nothing opens while the choice is on screen.
        assertNull(opened)
        answer.complete("Bina")
        rule.waitUntil(5_000) { opened != null }
        assertEquals("k2", opened)
    }

    @Test fun linkedFacesReachTheServerAndASecondGallery() {
        val mobile = "9876543210"
        val id = s.addCustomer(s.addShop("Shop", mobile), "Chand")
        val key = runBlocking {
            g.client.call { otp(OtpIn(mobile)) }
            g.repo.afterLogin(g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) })
            withTimeout(15_000) { while (g.db.customers().byServerId(id) == null) delay(50) }
            // Signs in and waits for the restore to pull the customer before linking.
            g.db.customers().byServerId(id)!!.clientUuid
        }
        rule.setContent { FaceScanScreen(g, {}, {}) }
        rule.onNodeWithText(text(R.string.face_link)).performClick()
        rule.onNodeWithText("Chand").performClick()
        rule.waitForIdle()
        // Five noisy views of face 3 serve as the enrolment samples.
        repeat(5) { show(plane(3, noise = it)) }
        rule.onNodeWithText(text(R.string.id_use_face)).performClick()
        // Waits until no face entry is dirty and the faces upload has reached the stub.
        rule.waitUntil(10_000) { g.faces.dirty().isEmpty() && s.calls.any { it.startsWith("PUT /api/v1/shop/faces") } }
        val other = FaceGallery(object : ContextWrapper(app) {
            // Prefixing the preference names gives this gallery its own empty storage within the
            // same app.
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
        })
        runBlocking { FaceSync(other, g.client).pull() }
        // The pulled gallery maps face 3 to the linked customer's key.
        assertEquals(key, other.peek(vec(3))?.customerKey)
    }

    @Test fun aSampleOfTheOtherLengthKeepsTheStoredVectors() {
        val lbph = FloatArray(80) { (it % 5).toFloat() }
        val net = FloatArray(512) { (it % 7).toFloat() }
        g.faces.enroll("k1", "Asha", lbph)
        // An 80-value and a 512-value vector are enrolled for one customer, and enrolling the
        // second does not discard the first.
        g.faces.enroll("k1", "Asha", net)
        assertEquals("Asha", g.faces.ownerOf(lbph))
        assertEquals("Asha", g.faces.ownerOf(net))
    }

    @Test fun faceCaptureHandsBackTheEnrolmentVectors() {
        var got: List<FloatArray>? = null
        rule.setContent { FaceCapture { got = it } }
        rule.onNodeWithText("+").performClick()
        rule.waitForIdle()
        repeat(5) { show(plane(4, noise = it)) }
        rule.onNodeWithText(text(R.string.done)).performClick()
        assertEquals(5, got!!.size)
        // One vector per shown frame, each of FaceEmbed.DIM values.
        assertTrue(got!!.all { it.size == FaceEmbed.DIM })
    }

    private companion object {
        const val W = 160
        const val H = 120
    }
}
