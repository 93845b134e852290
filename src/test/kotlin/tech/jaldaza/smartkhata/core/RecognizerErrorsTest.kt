/*
 * Checks how speech-recogniser error codes map to a retry policy and to a user-facing listen
 * status, and how the retry delay grows with each attempt.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Test
import tech.jaldaza.smartkhata.core.RecognizerErrors.Handling

class RecognizerErrorsTest {
    @Test fun handlingByCode() {
        assertEquals(Handling.RESTART_SAME, RecognizerErrors.handling(RecognizerErrors.NO_MATCH))
        assertEquals(Handling.RETRY_FRESH, RecognizerErrors.handling(RecognizerErrors.BUSY))
        assertEquals(Handling.SWITCH_LANGUAGE, RecognizerErrors.handling(RecognizerErrors.LANGUAGE_UNAVAILABLE))
        assertEquals(Handling.STOP, RecognizerErrors.handling(RecognizerErrors.INSUFFICIENT_PERMISSIONS))
        // An unknown code stops listening.
        assertEquals(Handling.STOP, RecognizerErrors.handling(99))
    }

    @Test fun statusByCode() {
        assertEquals(ListenStatus.NO_PERMISSION, RecognizerErrors.status(RecognizerErrors.INSUFFICIENT_PERMISSIONS))
        // Rate limiting is reported as a network problem.
        assertEquals(ListenStatus.NETWORK, RecognizerErrors.status(RecognizerErrors.TOO_MANY_REQUESTS))
        assertEquals(ListenStatus.LANGUAGE_UNAVAILABLE, RecognizerErrors.status(RecognizerErrors.LANGUAGE_NOT_SUPPORTED))
        assertEquals(ListenStatus.NO_SPEECH, RecognizerErrors.status(RecognizerErrors.SPEECH_TIMEOUT))
        assertEquals(ListenStatus.BUSY, RecognizerErrors.status(RecognizerErrors.BUSY))
        // AUDIO has no status of its own and falls back to ERROR.
        assertEquals(ListenStatus.ERROR, RecognizerErrors.status(RecognizerErrors.AUDIO))
    }

    @Test fun backoffDoublesUpToItsCap() {
        // Attempts 0 and 1 both wait 300 ms, and attempt 2 doubles to 600. Attempt 9 is held at
        // the 1200 ms cap.
        assertEquals(listOf(300L, 300L, 600L, 1200L), listOf(0, 1, 2, 9).map(RecognizerErrors::backoffMs))
    }
}
