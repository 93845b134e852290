/*
 * Checks both ways Speaker.speakAwait can end under Robolectric's text-to-speech shadow: it
 * returns true once the main looper runs the engine's callbacks, and false once its time limit
 * passes when nothing runs them.
 */
package tech.jaldaza.smartkhata.voice

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SpeakerTest {
    @Test fun speakAwaitEndsWithTheUtteranceOrItsLimit() = runBlocking {
        val sp = Speaker(ApplicationProvider.getApplicationContext())
        val said = async { sp.speakAwait("namaste") }
        // Lets the async call run up to its suspension, so the utterance is queued before the
        // looper is idled.
        yield()
        shadowOf(Looper.getMainLooper()).idle()   // the engine reports the line spoken
        assertTrue(said.await())
        assertEquals("namaste", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Nothing runs the engine's callbacks now: the time limit ends the wait.
        val t0 = System.currentTimeMillis()
        assertFalse(sp.speakAwait("phir se", limitMs = 300))
        // The elapsed time shows the call waited out its 300 ms limit rather than returning early.
        assertTrue(System.currentTimeMillis() - t0 >= 300)
    }
}
