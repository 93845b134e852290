/*
 * Drives SpeechGate, an amplitude-frame state machine. It sets a threshold from its first frames,
 * waits for speech, and ends on a quiet tail, on silence, or at a length cap.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.jaldaza.smartkhata.core.SpeechGate.State

class SpeechGateTest {
    /**
     * Feeds the same amplitude several times and returns only the last state.
     */
    private fun SpeechGate.feed(amp: Int, times: Int): State { repeat(times - 1) { feed(amp) }; return feed(amp) }

    @Test fun calibrationSetsTheThreshold() {
        val g = SpeechGate(silenceMs = 5000)
        g.feed(200); g.feed(400)
        // Calibration frames of 200 and 400 give a threshold of 750.
        assertEquals(750, g.threshold())
    }

    @Test fun speechThenQuietTailEndsAsSpeech() {
        val g = SpeechGate(silenceMs = 5000)
        g.feed(100, 3)
        // One loud frame is not enough; the second in a row starts SPEAKING.
        assertEquals(State.WAITING, g.feed(2000))
        assertEquals(State.SPEAKING, g.feed(2000))
        assertEquals(State.SPEAKING, g.feed(0, 16))
        // Sixteen quiet frames keep the state at SPEAKING, and the seventeenth ends it with speech
        // heard.
        assertEquals(State.DONE_SPEECH, g.feed(0))
        assertTrue(g.heardSpeech)
        val frames = g.samples
        g.feed(3000)
        // Once the gate is done, further frames add no samples.
        assertEquals(frames, g.samples)
    }

    @Test fun singleSpikesNeverStartSpeechAndSilenceGivesUp() {
        val g = SpeechGate(silenceMs = 1000)
        g.feed(100, 3)
        repeat(3) { assertEquals(State.WAITING, g.feed(2000)); g.feed(100) }
        // Both this silenceMs of 1000 and the maxMs of 1000 below end on the tenth frame fed.
        assertEquals(State.DONE_SILENCE, g.feed(2000))
        assertFalse(g.heardSpeech)
    }

    @Test fun speechThatNeverTailsIsCutAtTheSpeechCap() {
        val g = SpeechGate(silenceMs = 60000)
        g.feed(100, 3)
        assertEquals(State.SPEAKING, g.feed(2000, 81))
        // After three calibration frames, the 85th frame ends at the speech cap even though
        // silence never came.
        assertEquals(State.DONE_MAX, g.feed(2000))
        assertTrue(g.heardSpeech)
    }

    @Test fun overallCapOnSilenceHeardNothing() {
        val g = SpeechGate(silenceMs = 60000, maxMs = 1000)
        assertEquals(State.DONE_MAX, g.feed(100, 10))
        assertFalse(g.heardSpeech)
    }

    @Test fun deadMeterIsFlagged() {
        val g = SpeechGate(silenceMs = 60000)
        g.feed(0, 15)
        // Fifteen zero frames mark the meter as dead.
        assertTrue(g.meterDead)
    }
}
