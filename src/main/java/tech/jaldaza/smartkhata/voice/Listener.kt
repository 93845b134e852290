/*
 * Wraps Android's SpeechRecognizer in a suspending call that returns the heard alternatives
 * together with a status, and runs all recognizer work on the main dispatcher. listenResult
 * re-arms the recognizer through a local runOnce until one attempt yields a terminal result or the
 * shared deadline runs out. Each attempt installs a fresh RecognitionListener whose callbacks
 * complete a CompletableDeferred that the coroutine waits on with a timeout. The attempt counter
 * ties callbacks to the attempt that registered them, and rec holds a single recognizer that
 * destroy discards so the next attempt builds a new one. Partial text and input level are
 * published through StateFlows that callers can observe while a listen runs.
 */
package tech.jaldaza.smartkhata.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.ListenStatus
import tech.jaldaza.smartkhata.core.RecognizerErrors
import tech.jaldaza.smartkhata.core.VoiceFlow

/**
 * Speech recognizer with recovery using [RecognizerErrors]:
 * transient errors are silently retried, only real state errors surface a status.
 * The listen window is [silenceMs]; while speech keeps arriving it is extended,
 * with a hard cap so it can never hang.
 *
 * Hang-free contract:
 *  - Every wait on the recognizer is BOUNDED (withTimeoutOrNull), never an
 *    indefinite `out.await()`, so a callback that never fires cannot stop
 *    [listenResult] from returning.
 *  - The [attempt] guard ignores callbacks from earlier listen attempts.
 */
class Listener(private val context: Context) {

    /**
     * Each attempt and each exit from listenResult increments this, so a listener whose captured
     * value no longer matches treats its callbacks as stale.
     */
    private var attempt = 0L
    /**
     * Null until first needed and again after destroy; recognizer() fills it, so a destroyed
     * engine is rebuilt on the next attempt.
     */
    private var rec: SpeechRecognizer? = null
    /**
     * Holds the latest non-blank partial transcript. It is reset at the start of a listen and
     * whenever its text is returned as a result, so an old partial is not reused.
     */
    private val _partial = MutableStateFlow("")
    val partial: StateFlow<String> = _partial

    /** Live microphone input level (RMS). */
    private val _level = MutableStateFlow(0f)
    /**
     * Only callbacks from the live attempt write this value.
     */
    val level: StateFlow<Float> = _level

    /**
     * Any throw from the availability check is reported as false instead of propagating.
     */
    val available: Boolean
        get() = try { SpeechRecognizer.isRecognitionAvailable(context) } catch (_: Throwable) { false }

    /** Lazily create the recognizer. */
    private fun recognizer(): SpeechRecognizer {
        var r = rec
        if (r == null) {
            r = SpeechRecognizer.createSpeechRecognizer(context)
            rec = r
        }
        return r
    }

    /**
     * Drops the status and keeps only the alternatives, so no speech and an error both reach the
     * caller as an empty list.
     */
    suspend fun listen(primary: String = "hi-IN", silenceMs: Long = 7_000): List<VoiceFlow.Heard> =
        listenResult(primary, silenceMs).alts

    /** Listens and reports a [ListenStatus] alongside the heard alternatives. */
    suspend fun listenResult(primary: String = "hi-IN", silenceMs: Long = 7_000): ListenResult =
        withContext(Dispatchers.Main) {
            // SpeechRecognizer must be driven from the main thread, which is why the whole body
            // runs on Dispatchers.Main.
            if (!available) return@withContext ListenResult(emptyList(), ListenStatus.UNAVAILABLE)
            _partial.value = ""

            // The deadline is fixed once per call and all retries share it. For example, with
            // silenceMs 7000 and a first attempt that errors after 5000 ms, the next attempt gets
            // about 2000 ms.
            val deadline = SystemClock.elapsedRealtime() + silenceMs
            var transient = 0
            var lang = primary
            var triedFallback = false
            // Returned once the window runs out. Retry branches overwrite it with the last error's
            // status, so a window exhausted after a retried error reports that error instead of
            // NO_SPEECH.
            var finalStatus = ListenStatus.NO_SPEECH

            /** A single classified listen attempt. Returns a terminal [ListenResult], or null to retry. */
            suspend fun runOnce(): ListenResult? {
                val leftover = deadline - SystemClock.elapsedRealtime()
                // With 300 ms or less left, no new recognizer session is started.
                if (leftover <= 300) return ListenResult(emptyList(), finalStatus)

                // Set on beginning of speech or on a non-blank partial; it decides whether the
                // grace loop runs after the first timeout.
                val spoke = MutableStateFlow(false)
                val out = CompletableDeferred<Outcome>()
                // Incremented before the new listener is installed, so callbacks from any earlier
                // listener fail live().
                attempt++
                val my = attempt
                // A failure to create the recognizer is terminal and reported as UNAVAILABLE, not
                // retried.
                val r = try { recognizer() } catch (e: Throwable) {
                    CrashLog.log(context, "speech create", e)
                    return ListenResult(emptyList(), ListenStatus.UNAVAILABLE)
                }
                r.setRecognitionListener(object : RecognitionListener {
                    private fun live() = my == attempt
                    // An exception inside a callback is logged and turned into an ERROR_CLIENT
                    // outcome, so the waiting coroutine goes through error handling instead of
                    // waiting out its timeout.
                    private fun guard(where: String, f: () -> Unit) {
                        try { f() } catch (e: Exception) {
                            CrashLog.log(context, "speech $where", e)
                            out.complete(Outcome.Error(SpeechRecognizer.ERROR_CLIENT))
                        }
                    }
                    // Unlike the other callbacks, this one is not gated by live().
                    override fun onReadyForSpeech(p: Bundle?) { CounterAudio.speaker(context) }
                    override fun onBeginningOfSpeech() { if (live()) { CounterAudio.speaker(context); spoke.value = true } }
                    override fun onRmsChanged(v: Float) { if (live()) _level.value = v }
                    override fun onBufferReceived(b: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(b: Bundle?) = guard("onPartial") {
                        if (!live()) return@guard
                        // Only the top hypothesis is kept as the partial.
                        val s = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        if (!s.isNullOrBlank()) { _partial.value = s; spoke.value = true }
                    }
                    override fun onResults(b: Bundle?) = guard("onResults") {
                        if (!live()) return@guard
                        val texts = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                        val conf = b?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                        // Blank hypotheses are dropped, and confidence is matched by index, with
                        // -1 when the score array is missing or shorter. For example, texts "a", "
                        // ", "b" with scores 0.9, 0.1 give Heard("a", 0.9) and Heard("b", -1).
                        val alts = texts.mapIndexedNotNull { i, t ->
                            if (t.isBlank()) null else VoiceFlow.Heard(t.trim(), conf?.getOrNull(i) ?: -1f)
                        }
                        // A CompletableDeferred accepts only its first completion, so the first
                        // outcome of an attempt wins.
                        out.complete(Outcome.Results(alts))
                    }
                    override fun onError(error: Int) { if (live()) out.complete(Outcome.Error(error)) }
                    override fun onEvent(t: Int, b: Bundle?) {}
                })

                CounterAudio.speaker(context)
                try { r.startListening(intent(lang)) } catch (e: Throwable) {
                    // startListening can throw → rebuild and retry with backoff.
                    CrashLog.log(context, "speech start", e)
                    destroy()
                    // Start failures share the transient counter with RETRY_FRESH errors, so the
                    // fourth such failure in one call ends with ERROR.
                    transient++
                    if (transient > 3) return ListenResult(emptyList(), ListenStatus.ERROR)
                    delay(RecognizerErrors.backoffMs(transient))
                    return null
                }

                // BOUNDED wait: never `out.await()` forever (a missed callback would hang
                // the whole listen). Cap = remaining window.
                var res: Outcome? = withTimeoutOrNull(leftover) { out.await() }
                // Speech was detected but no final result yet: keep waiting in 500 ms
                // steps up to a 25 s hard cap, and give up once the partial text has
                // not changed for 6 s.
                if (res == null && spoke.value) {
                    // The grace period starts when the first wait expires, so it can run up to 25
                    // s past the listen deadline.
                    val graceEnd = SystemClock.elapsedRealtime() + 25_000L
                    var lastPartial = _partial.value
                    var lastMove = SystemClock.elapsedRealtime()
                    while (res == null && SystemClock.elapsedRealtime() < graceEnd) {
                        res = withTimeoutOrNull(500L) { out.await() }
                        val p = _partial.value
                        if (p != lastPartial) { lastPartial = p; lastMove = SystemClock.elapsedRealtime() }
                        // If the partial text is unchanged for over 6 s, the loop stops. Because
                        // it polls every 500 ms, this happens roughly 6 to 6.5 s after the last
                        // change.
                        if (res == null && SystemClock.elapsedRealtime() - lastMove > 6_000L) break
                    }
                }
                if (res == null) {
                    // No final result: fall back to the last partial if it exists,
                    // otherwise NO_SPEECH.
                    val p = _partial.value
                    // A leftover partial is returned as OK with confidence -1, meaning it has no
                    // score.
                    if (p.isNotBlank()) {
                        _partial.value = ""
                        return ListenResult(listOf(VoiceFlow.Heard(p, -1f)), ListenStatus.OK)
                    }
                    // NO_SPEECH, or the status of a retried error earlier in this call.
                    return ListenResult(emptyList(), finalStatus)
                }
                when (res) {
                    is Outcome.Results -> {
                        _partial.value = ""
                        return ListenResult.ok(res.alts)
                    }
                    is Outcome.Error -> {
                        // The status is derived before branching, so every retry path can record
                        // it as finalStatus.
                        val st = RecognizerErrors.status(res.code)
                        when (RecognizerErrors.handling(res.code)) {
                            // Keep what we heard + retry silently.
                            RecognizerErrors.Handling.RESTART_SAME -> {
                                // When the partial already has text, that text is returned instead
                                // of restarting and losing it.
                                val p = _partial.value
                                if (p.isNotBlank()) {
                                    _partial.value = ""
                                    return ListenResult(listOf(VoiceFlow.Heard(p, -1f)), ListenStatus.OK)
                                }
                                // This path keeps the same recognizer and locale and only pauses
                                // briefly before the next attempt.
                                delay(150)
                                finalStatus = st
                            }
                            // Engine wedged → rebuild + retry with backoff.
                            RecognizerErrors.Handling.RETRY_FRESH -> {
                                destroy()
                                // The counter is never reset within a call; the fourth transient
                                // failure returns the current status.
                                transient++
                                if (transient > 3) return ListenResult(emptyList(), st)
                                delay(RecognizerErrors.backoffMs(transient))
                                finalStatus = st
                            }
                            // Flip once to the alternate locale, else stop.
                            RecognizerErrors.Handling.SWITCH_LANGUAGE -> {
                                if (triedFallback) return ListenResult(emptyList(), st)
                                triedFallback = true
                                // Only locales starting with "hi" flip to en-IN; anything else
                                // becomes hi-IN.
                                lang = if (lang.startsWith("hi")) "en-IN" else "hi-IN"
                                // The recognizer is destroyed so the next attempt builds a new one
                                // for the new locale.
                                destroy()
                                delay(200)
                                finalStatus = st
                            }
                            // Non-recoverable → report the status and stop now.
                            RecognizerErrors.Handling.STOP -> return ListenResult(emptyList(), st)
                        }
                    }
                }
                // Returning null makes the outer loop call runOnce again.
                return null
            }

            // The loop ends only with a terminal result or an exception. Cancellation surfaces
            // from delay or await, and the finally block then runs.
            try {
                // Re-arm the recognizer within the same call until a terminal result;
                // runOnce ends it once the window has lapsed.
                var r: ListenResult? = null
                while (r == null) r = runOnce()
                r
            } finally {
                // Every exit (exceptions and cancellation included) bumps [attempt] so
                // late callbacks are ignored, then cancels the recognizer.
                attempt++
                try { rec?.cancel() } catch (_: Throwable) {}
            }
        }

    /**
     * Builds a free-form request for one locale that asks for up to five alternatives and partial
     * results, plus engine silence lengths given in milliseconds.
     */
    private fun intent(primary: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, primary)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, primary)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        // End-of-speech silence lengths for the recognizer engine.
        .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000)
        .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2400)
        .putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1500)
        .also {
            // The calling package and the additional-language extra are added only from Android 12
            // (API 31) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Offer the other locale as an additional language.
                val other = if (primary.startsWith("hi")) "en-IN" else "hi-IN"
                it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
                    .putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", arrayOf(other))
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
            }
        }

    /**
     * Stops the current session but keeps the recognizer for reuse; destroy releases it instead.
     */
    fun cancel() { try { rec?.cancel() } catch (_: Throwable) {} }

    /**
     * Setting rec to null makes the next recognizer() call build a fresh instance.
     */
    fun destroy() {
        try { rec?.destroy() } catch (_: Throwable) {}
        rec = null
    }

    /**
     * Carries either the final alternatives or the raw recognizer error code, which
     * RecognizerErrors classifies into a status and a handling.
     */
    private sealed interface Outcome {
        data class Results(val alts: List<VoiceFlow.Heard>) : Outcome
        data class Error(val code: Int) : Outcome
    }
}
