/*
 * Runs AudioCapture.record on the IO dispatcher against a recorder source that returns 0 bytes on
 * every read. The test thread advances Robolectric's clock until the call ends, and the test
 * expects no clip and NO_SPEECH.
 */
package tech.jaldaza.smartkhata.voice

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AudioCaptureTest {
    /**
     * The shadow's source is static, so it is cleared after each test.
     */
    @After fun tearDown() = ShadowAudioRecord.clearSource()

    @Test fun aRecorderThatReadsNothingStillEndsTheTurnByWallClock() = runBlocking {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = 0
        })
        val turn = async(Dispatchers.IO) { AudioCapture(ApplicationProvider.getApplicationContext()).record(500, maxMs = 300) }
        // The host's clock moves only when told: half a second each 50 ms, for at most 10 s.
        repeat(200) { if (!turn.isCompleted) { ShadowSystemClock.advanceBy(Duration.ofMillis(500)); Thread.sleep(50) } }
        // withTimeout turns a record call that never ends into a test failure instead of a hang.
        val (clip, fail) = withTimeout(1_000) { turn.await() }
        assertNull(clip)
        assertEquals(AudioCapture.Fail.NO_SPEECH, fail)
    }
}
