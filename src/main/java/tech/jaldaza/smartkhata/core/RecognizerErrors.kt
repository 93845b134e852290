/*
 * Turns a SpeechRecognizer error code into two answers: how the listen loop should react, and
 * which ListenStatus to report if it ends there. The two tables can disagree for one code, e.g.
 * BUSY retries yet reports BUSY, while AUDIO and CLIENT retry but report ERROR. backoffMs doubles
 * from 300 ms per failure: failure 1 → 300, 2 → 600, 3 or more → 1200, and 0 or below also gives
 * 300.
 */
package tech.jaldaza.smartkhata.core

/** The SpeechRecognizer failure taxonomy as a PURE decision table — no Android types (the
 *  numeric error CODES are the API's own). */
object RecognizerErrors {
    /** Retry budget for transient failures: after this many in a row, give up. */
    const val MAX_FAILURES = 3

    // android.speech.SpeechRecognizer error constants.
    const val NETWORK_TIMEOUT = 1
    const val NETWORK = 2
    const val AUDIO = 3
    const val SERVER = 4
    const val CLIENT = 5
    const val SPEECH_TIMEOUT = 6
    const val NO_MATCH = 7
    const val BUSY = 8
    const val INSUFFICIENT_PERMISSIONS = 9
    const val TOO_MANY_REQUESTS = 10
    const val SERVER_DISCONNECTED = 11
    const val LANGUAGE_NOT_SUPPORTED = 12
    const val LANGUAGE_UNAVAILABLE = 13

    /** What the caller should do on this error. */
    enum class Handling {
        /** NO_MATCH-style: heard nothing — re-arm immediately. */
        RESTART_SAME,
        /** Transient server/network/busy blip: cancel, back off, debit the retry
         *  budget ([MAX_FAILURES] cap). */
        RETRY_FRESH,
        /** The recognizer doesn't support the target language (error 12/13). */
        SWITCH_LANGUAGE,
        /** Hard failure (missing permission, unknown code, …): surface — never a silent
         *  retry. */
        STOP,
    }

    /**
     * The mapping is total: any code not listed lands on STOP.
     */
    fun handling(code: Int): Handling = when (code) {
        NO_MATCH, SPEECH_TIMEOUT -> Handling.RESTART_SAME
        NETWORK_TIMEOUT, NETWORK, SERVER, SERVER_DISCONNECTED,
        AUDIO, CLIENT, BUSY -> Handling.RETRY_FRESH
        LANGUAGE_NOT_SUPPORTED, LANGUAGE_UNAVAILABLE -> Handling.SWITCH_LANGUAGE
        else -> Handling.STOP   // INSUFFICIENT_PERMISSIONS, TOO_MANY_REQUESTS, unknown codes
    }

    /** The terminal ListenStatus for the given error code. */
    fun status(code: Int): ListenStatus = when (code) {
        INSUFFICIENT_PERMISSIONS -> ListenStatus.NO_PERMISSION
        // TOO_MANY_REQUESTS is reported as a network outcome even though handling stops on it
        // rather than retrying.
        NETWORK_TIMEOUT, NETWORK, SERVER, SERVER_DISCONNECTED, TOO_MANY_REQUESTS ->
            ListenStatus.NETWORK
        LANGUAGE_NOT_SUPPORTED, LANGUAGE_UNAVAILABLE -> ListenStatus.LANGUAGE_UNAVAILABLE
        SPEECH_TIMEOUT, NO_MATCH -> ListenStatus.NO_SPEECH
        BUSY -> ListenStatus.BUSY
        else -> ListenStatus.ERROR
    }

    /** Exponential backoff before re-arming: 300 → 600 → 1200 ms (cap 1200). */
    fun backoffMs(failure: Int): Long = 300L shl (failure - 1).coerceIn(0, 2)
}
