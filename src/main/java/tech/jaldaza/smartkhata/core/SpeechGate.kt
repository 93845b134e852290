/*
 * Decides, one amplitude frame at a time, when to stop recording. A caller feeds readings until
 * done turns true, then reads heardSpeech, meterDead or describe. The opening 300 ms calibrate an
 * ambient floor that sets the threshold; two consecutive frames at or above it move WAITING to
 * SPEAKING. A quiet tail, the speech cap, the silence limit or the overall cap ends capture in one
 * of three terminal states, which feed never leaves.
 */
package tech.jaldaza.smartkhata.core

/**
 * VAD stop-gate for utterance recording. Pure: we keep the mic open, decide
 * "user finished speaking" from amplitude alone (never a transcript), and stop
 * once a sustained quiet tail follows real speech.
 */
class SpeechGate(
    /** No speech this long → give up (avoid an endless open mic on pure silence). */
    private val silenceMs: Long,
    /** Quiet tail AFTER speech that means "user finished". */
    private val tailMs: Long = 1700,
    /** Hard cap — stop regardless. */
    private val maxMs: Long = 15000,
    private val stepMs: Long = 100,
    private val minLevel: Int = 420,
    private val maxSpeechMs: Long = 8000, // hard stop: sustained speech that never tails
                                          // can't hold the mic
) {
    enum class State { WAITING, SPEAKING, DONE_SPEECH, DONE_SILENCE, DONE_MAX }

    var state: State = State.WAITING
        private set
    /**
     * Length of the current run of below-bar frames while SPEAKING; any frame at the bar resets
     * it.
     */
    private var quietMs = 0L
    /**
     * Milliseconds of frames at or above the quiet bar, including the two locking frames;
     * heardSpeech uses it to tell DONE_MAX after speech from DONE_MAX on silence.
     */
    var speechMs = 0L
        private set
    private var loud = 0            // consecutive above-threshold frames pending the 2-frame lock
    var elapsedMs = 0L
        private set                 // total fed frames × stepMs
    private var floor = 0.0         // adaptive ambient noise floor
    var peak = 0                    // current utterance's loudest amplitude
        private set
    /**
     * The elapsedMs at which SPEAKING locked; maxSpeechMs is measured from here.
     */
    private var speechStartMs = 0L

    // ── Diagnostics. None of these feed any state transition.
    var maxAmp = 0
        private set                 // loudest amplitude ever fed this capture
    var samples = 0
        private set                 // frames fed
    var zeroSamples = 0
        private set                 // frames that read 0 or below (dead/denied mic reader)

    /** The mic produced no audio at all (≥15 frames, every one 0 or below). It is NOT a
     *  valid "user finished talking" signal — it points to a mic/audio problem, not
     *  user silence. */
    val meterDead: Boolean get() = samples >= 15 && zeroSamples == samples

    /** The derived speech threshold: the fixed minimum level, raised to 2.5× the
     *  ambient floor. */
    fun threshold(): Int = maxOf(minLevel, (floor * 2.5).toInt())

    /** One-line capture diagnosis. */
    fun describe(): String =
        "gate=$state t=${elapsedMs}ms speech=${speechMs}ms th=${threshold()} floor=${floor.toInt()} max=$maxAmp zeros=$zeroSamples/$samples"

    // The terminal states double as "done" markers — a SPEAKING user is still in progress.
    val done: Boolean get() = state != State.WAITING && state != State.SPEAKING

    /**
     * Feed one amplitude reading (0..32767). Returns the resulting state.
     */
    fun feed(amp: Int): State {
        // Once terminal, further frames change nothing, not even the diagnostic counters.
        if (done) return state
        elapsedMs += stepMs
        samples++
        if (amp <= 0) zeroSamples++
        if (amp > maxAmp) maxAmp = amp
        val th = threshold()
        when (state) {
            State.WAITING -> {
                when {
                    // With the default stepMs of 100, the first three frames only calibrate: they
                    // return before the speech, silence and max checks and can never start speech.
                    elapsedMs <= CALIBRATE_MS -> {     // opening frames calibrate the ambient floor (capped)
                        val capped = minOf(amp, FLOOR_CAP).toDouble()
                        // The first frame seeds the floor and later ones average with it, e.g. 200
                        // then 400 gives 300 and a threshold of max(420, 750) = 750.
                        floor = if (floor == 0.0) capped else (floor + capped) / 2.0
                        return state
                    }
                    amp >= th -> {
                        // Two consecutive loud frames lock SPEAKING.
                        loud++
                        if (amp > peak) peak = amp
                        // loud counts consecutive loud frames only in WAITING; one quiet frame
                        // resets it below, so a single spike never locks speech.
                        if (loud >= 2) {
                            state = State.SPEAKING
                            // Credits both locking frames as speech, so speechMs starts at 2 ×
                            // stepMs, 200 ms at the defaults.
                            speechMs = stepMs * loud
                            quietMs = 0; speechStartMs = elapsedMs
                        }
                    }
                    else -> {            // a single loud frame is not speech; recover the floor
                        loud = 0
                        peak = 0
                        // Quiet frames pull the floor a tenth of the way toward the capped level,
                        // e.g. floor 500 and amp 100 gives 460.
                        floor = floor * 0.9 + minOf(amp, FLOOR_CAP) * 0.1
                    }
                }
                // The silence limit counts from the start of capture, calibration frames included.
                if (state == State.WAITING && elapsedMs >= silenceMs) state = State.DONE_SILENCE
            }
            State.SPEAKING -> {
                if (amp > peak) peak = amp
                // The quiet bar also tracks the utterance's own peak, so speech that
                // rides low relative to the threshold is not mis-filed as silence.
                val quietBelow = maxOf(th * 0.6, peak * 0.18)
                // A frame counts as speech if it reaches the higher of 60% of the threshold and
                // 18% of the peak, e.g. threshold 750 and peak 5000 give a bar of 900.
                if (amp >= quietBelow) { quietMs = 0; speechMs += stepMs } else quietMs += stepMs
                when {
                    // DONE_SPEECH needs tailMs of unbroken quiet, 17 frames at the defaults, and
                    // is checked before the speech cap.
                    quietMs >= tailMs -> state = State.DONE_SPEECH
                    // Cumulative timer (elapsedMs, not quietMs) — the quiet streak can
                    // reset on a loud-ish frame and would never reach the tail.
                    elapsedMs - speechStartMs >= maxSpeechMs -> state = State.DONE_MAX
                }
            }
            else -> Unit
        }
        // The overall cap applies in WAITING and SPEAKING after that state's own rules, so a tail
        // or silence end reached on the same frame keeps its own state.
        if (!done && elapsedMs >= maxMs) state = State.DONE_MAX
        return state
    }

    /** Was there real speech in this session? */
    val heardSpeech: Boolean get() = state == State.DONE_SPEECH || (state == State.DONE_MAX && speechMs > 0)

    private companion object {
        // Compared against elapsedMs, so the number of calibration frames depends on stepMs.
        const val CALIBRATE_MS = 300L
        /** Ceiling for a single opening frame entering the rolling floor, so one loud
         *  transient can't inflate the threshold. */
        const val FLOOR_CAP = 3000
    }
}
