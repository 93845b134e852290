/*
 * Runs a spoken conversation as a queue of VoiceFlow steps, where each step either speaks a
 * prompt, opens a hearing window, or hands off to an injected action such as saving or looking up
 * a customer. Each hearing window goes first to the AI listener while audio is on, and otherwise
 * to the phone recogniser. A result is checked for silence, transport failure and echo of the
 * app's own prompts before it reaches the flow or the AI brain. The flow's reply steps then
 * replace whatever was queued. The controller's state persists across steps: the prompt ring, the
 * silent-turn streak, the cue flag and audioOn. Because of this, one listen's outcome shapes how
 * the next one behaves.
 */
package tech.jaldaza.smartkhata.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The conversation engine: the ONE loop that drives the [VoiceFlow] brain, deciding
 * per turn which listener hears the shopkeeper.
 *
 * Every platform effect — speaking, the AI record-and-send, the phone recogniser, the
 * cue tone, the UI turn marker — is injected as a small function, so the loop itself
 * runs the same in a unit test and in the live app.
 *
 * Who hears what:
 *  * **AI listener** ([audio]) — used while audio is on. One [audio] call is one
 *    record-then-send cycle; its [AudioResult.status] drives the repeat/give-up
 *    backoff.
 *  * **Phone recogniser** ([listen]) — every other listen, and the fallback once the
 *    AI listener failed twice or reported a dead level meter.
 *
 * Knobs:
 *  * [settleMs] — the pause after a prompt finishes so tail-echo can't leak into the
 *    hearing window.
 *  * [wait] — injectable delay so a replayed conversation runs instantly in tests.
 */
class VoiceController(
    private val flow: VoiceFlow,
    private val speak: suspend (String) -> Boolean,
    private val listen: suspend (silenceMs: Long) -> ListenResult,
    // Resolves a phrase id and its args to the line to speak.
    private val phrase: (key: String, args: Map<String, Any>) -> String,
    private val save: suspend (VoiceFlow.Step.Save) -> List<VoiceFlow.Step>,
    /**
     * The AI brain's entry point: heard words the local matcher can't place go here
     * and come back as [VoiceFlow.Step]s to run. Null means "no brain injected":
     * those turns stay on [VoiceFlow.onHeard].
     */
    private val ai: (suspend (List<VoiceFlow.Heard>) -> List<VoiceFlow.Step>)? = null,
    /** UI marker of each turn. */
    private val onTurn: (Turn) -> Unit = {},
    private val settleMs: Long = 180,
    private val wait: suspend (Long) -> Unit = { delay(it) },
    /**
     * The AI listener — a record-and-send one-shot. Null = every listen goes to the
     * phone recogniser.
     */
    private val audio: (suspend (silenceMs: Long) -> AudioResult)? = null,
    /**
     * Conversation echo: every line the app says and every word the shopkeeper says,
     * shown as a chat.
     */
    private val chat: (Chat) -> Unit = {},
    /**
     * True: consecutive prompts merge into ONE spoken + shown line. False: every
     * prompt stays its own step.
     */
    private val mergeSays: Boolean = false,
    /** Which listener is working right now. */
    private val phase: (Phase) -> Unit = {},
    /** Free-form diagnostics. */
    private val note: (String) -> Unit = {},
    /**
     * Robustness watchdog for the AI listener: bounds [audio] so a hung call can never
     * freeze the loop in LISTENING_AI. The bound covers a full turn — the recording
     * cap (12 s) + transcription (~22 s) + an upload margin (4 s) — plus the listen's
     * silence budget, hence [silenceMs] is threaded in. A trip counts as a failed
     * transport turn.
     */
    private val audioWatchdogMs: (silenceMs: Long) -> Long = { sil -> 12_000L + sil + 22_000L + 4_000L },
    /**
     * The backstop for the LISTENING_PHONE branch — the phone recogniser's analogue
     * of [audioWatchdogMs], so a stalled OS recognizer can never freeze the loop. A
     * trip reads as an ERROR result.
     */
    private val listenWatchdogMs: (silenceMs: Long) -> Long = { sil -> 30_000L + sil },
    // The REACH actions: find a customer, and switch to one.
    // The default lookup finds nothing: the flow hears that the lookup failed.
    private val lookup: suspend (VoiceFlow.Step.Lookup) -> List<VoiceFlow.Step> = { flow.onLookup(it.kind, it.arg, null) },
    private val switchTo: suspend (VoiceFlow.Step.SwitchCustomer) -> Unit = {},
    // The LISTEN cue — played right before a hearing window opens, so the shopkeeper
    // knows when to speak without watching the screen. Defaults to nothing.
    private val cue: suspend () -> Unit = {},
    /**
     * Fired the moment the phone recogniser gets words the local matcher cannot
     * place — i.e. they are about to reach the AI — so the caller can voice a filler
     * while the brain works. Not fired for words the flow handles locally. Default
     * nothing.
     */
    private val onUnderstand: suspend () -> Unit = {},
) {
    // ── the visible conversation ──
    data class TurnLog(
        val idx: Int, val stage: String, val source: String,
        val deviceText: String, val transcript: String, val intent: String, val action: String,
        var appReply: String = "",
        // AI-turn fields. Empty for the phone route, which has no server turn behind it.
        val turnId: String = "", val tokens: Int = 0, val audioMs: Long = 0,
        // The flow's last phrase action name for this exchange.
        val phraseAction: String = "",
    )
    // Exchange log, one entry per settled listen; idx is the list size at insertion, so it always
    // equals the entry's position.
    val log = ArrayList<TurnLog>()

    // ── the life of the two listeners ────────────────────────────────────────
    /**
     * One record-and-send cycle as the loop sees it: the verdict (the recognizer
     * contract's mirror) plus the turn's token/timing fields for the logs.
     */
    data class AudioResult(
        val status: ListenStatus,
        val ai: VoiceFlow.AiTurn?,
        val turnId: String = "",
        val tokens: Int = 0,
        val audioMs: Long = 0,
        // True when the level meter read dead: the loop then falls over to the
        // phone recogniser.
        val meterDead: Boolean = false,
    )
    // Starts true only when an AI listener was injected. Once cleared it never turns back on, so
    // every later listen in this controller takes the phone route.
    var audioOn: Boolean = audio != null   // cleared once the AI listener fails twice or its meter reads dead
        private set

    /**
     * What the APP said, appended just before each spoken prompt — the echo filter's
     * memory. A ring of the last 8 lines rather than just the last prompt.
     */
    val prompts = ArrayDeque<String>()

    // Counts listener calls, including AI re-listens of the same step. A phone listen reached by
    // falling over from the AI side is not counted a second time.
    var turns = 0
        private set
    // Silent or failed AI turns in a row; reset by a heard turn.
    private var silentAudio = 0
    // One LISTEN cue per hearing window. Reset by a listen (the window is open),
    // armed by the next speech.
    private var cueArmed = true

    // Reported through the phase callback at the start of each speaking, listening or brain-wait
    // stretch.
    enum class Phase { SPEAKING, LISTENING_AI, UNDERSTANDING, LISTENING_PHONE }

    /** One line of the chat. */
    data class Chat(val fromUser: Boolean, val text: String)

    /** One turn's UI marker; [listening] = a hearing window is opening. */
    data class Turn(
        val heard: String,
        val action: VoiceFlow.Action,
        val stage: VoiceFlow.Stage,
        val mic: ListenStatus,
        val listening: Boolean = false,
    )

    // Drains the step queue until it is empty. Terminal steps such as End, CreateCustomer,
    // OpenForm and SwitchCustomer clear the queue, which ends the loop. A missing mic permission
    // returns at once.
    suspend fun run(first: List<VoiceFlow.Step>) {
        /**
         * Every settled listen and every Save or Lookup clears this queue and refills it with the
         * steps it returns. Steps queued after a listen are therefore only a plan that the next
         * answer can discard.
         */
        val queue = ArrayDeque(first)
        // Echo-only turns re-listened in a row, shared by both listeners.
        var echoRetries = 0
        /**
         * An empty reply list from a handler ends the conversation, since nothing is left to pop.
         */
        while (queue.isNotEmpty()) {
            when (val st = queue.removeFirst()) {
                is VoiceFlow.Step.Say -> {
                    // With mergeSays, this and any following prompts become ONE line: what we speak and what we show, joined.
                    var line = phrase(st.key, st.args)
                    // With merging, for example, Say(a) then Say(b) becomes the single line "A B",
                    // spoken once and pushed once into the prompt ring.
                    if (mergeSays) while (queue.firstOrNull() is VoiceFlow.Step.Say) {
                        val more = queue.removeFirst() as VoiceFlow.Step.Say
                        val nxt = phrase(more.key, more.args)
                        // Blank pieces are skipped, so a blank phrase never adds a stray space.
                        if (nxt.isNotBlank()) line = if (line.isBlank()) nxt else "$line $nxt"
                    }
                    // A fully blank line is neither spoken, shown nor remembered, and no settle
                    // pause is spent on it.
                    if (line.isNotBlank()) {
                        // Join the line to the exchange log: what the app answered right after the heard turn.
                        log.lastOrNull()?.let {
                            // Several prompts after one heard turn accumulate space-joined on that
                            // turn's entry. Before any listen the log is empty and nothing is
                            // recorded.
                            it.appReply = if (it.appReply.isEmpty()) line else it.appReply + " " + line
                        }
                        chat(Chat(false, line))
                        // Every spoken line into the ring the echo filter reads.
                        if (prompts.size >= 8) prompts.removeFirst()
                        // Oldest line is dropped first, keeping at most 8 lines for the echo
                        // filter.
                        prompts.add(line)
                        phase(Phase.SPEAKING)
                        speak(line)
                        // Settle pause after speaking, before any listener can open.
                        wait(settleMs)
                    }
                    // Re-armed even when the line was blank, so the next listen after any Say
                    // plays the cue.
                    cueArmed = true
                }
                is VoiceFlow.Step.Listen -> {
                    // Plays the cue once per window. Re-listens after echo or empty AI turns
                    // re-arm it explicitly, so those replay it; quiet AI re-listens do not.
                    if (cueArmed) {
                        cueArmed = false
                        cue()
                    }
                    // The listening marker carries the previous turn's words and action, since
                    // nothing has been heard yet.
                    onTurn(Turn(flow.lastHeard, flow.lastAction, flow.stage, ListenStatus.OK, true))
                    // Set when the AI listener hands this same listen to the phone recogniser.
                    var fellBack = false
                    // Example watchdog: with silenceMs 1500 the AI bound is 12000 + 1500 + 22000 +
                    // 4000 = 39500 ms, after which r is null.
                    if (audioOn && audio != null) {
                        // Captured before the flow handles the answer, so the log records the
                        // stage the question was asked in.
                        val stageName = flow.stageName()
                        phase(Phase.LISTENING_AI)
                        // Bounded backstop: a hung recorder hook must not freeze the loop.
                        val r = withTimeoutOrNull(audioWatchdogMs(st.silenceMs)) { audio(st.silenceMs) }
                        turns++
                        // No permission to record: report it and stop the conversation.
                        if (r != null && r.status == ListenStatus.NO_PERMISSION) {
                            // NO_PERMISSION ends the whole run, whatever steps were still queued.
                            onTurn(Turn("", VoiceFlow.Action.SILENCE, flow.stage, r.status))
                            queue.clear()
                            return
                        }
                        // A null result or missing AI turn yields an empty transcript.
                        val transcript = r?.ai?.transcript?.trim() ?: ""
                        // Transport failure: no result (the watchdog tripped), or a verdict
                        // with no AI turn that is neither OK nor NO_SPEECH.
                        val transportFailed = r == null || (r.ai == null && r.status != ListenStatus.NO_SPEECH && r.status != ListenStatus.OK)
                        // An OK turn with no words on a live meter.
                        val emptyTurn = r != null && r.status == ListenStatus.OK && transcript.isEmpty() && !r.meterDead
                        // Both cases share silentAudio with the quiet branch below. For example,
                        // one failure followed by one NO_SPEECH already counts 2.
                        if (transportFailed || emptyTurn) {
                            silentAudio++
                            if (silentAudio >= 2) {
                                // A second transport failure switches listeners for good. It
                                // queues a repeat prompt and then this same listen, which now
                                // takes the phone route because audioOn is false.
                                if (transportFailed) {
                                    note("audio turn: AI failed twice -> phone recognizer")
                                    audioOn = false
                                    onTurn(Turn("", VoiceFlow.Action.SILENCE, flow.stage, ListenStatus.NETWORK))
                                    queue.clear()
                                    queue.add(VoiceFlow.Step.Say("va_repeat", emptyMap())); queue.add(st)
                                } else {
                                    // Repeated empty OK turns stay on the AI listener; the flow's
                                    // nothing-heard steps replace the queue and the streak
                                    // restarts at 0.
                                    note("audio turn: no words, ask again on AI"); silentAudio = 0
                                    queue.clear(); queue.addAll(flow.onNothingHeard())
                                }
                                // Restarts the loop with the rebuilt queue instead of processing
                                // this result further.
                                continue
                            }
                            note(if (r == null) "audio turn: no result, AI listen again" else "audio turn: empty, AI listen again")
                            // The first failure or empty turn re-runs the same listen after 520 ms
                            // with the cue re-armed.
                            wait(520); cueArmed = true; queue.addFirst(st); continue  // one instant re-listen
                        }
                        // Safe to unwrap here: a null result counts as a transport failure and has
                        // already continued above.
                        val r1 = r!!
                        // A dead meter takes priority over the verdict, even if the AI turn
                        // carried words; those words are discarded and this listen is repeated by
                        // the phone recogniser.
                        if (r1.meterDead) {
                            // A dead level meter: this listen and the rest go to the phone recogniser.
                            audioOn = false
                            note("audio turn: level meter dead -> phone recognizer")
                            // Lets the phone route below know this listen was already counted and
                            // needs its listening marker re-sent.
                            fellBack = true
                        } else {
                            // Quiet turns keep the mic open without a pause or cue. With a streak
                            // starting at 0, turns one and two re-listen and the third asks the
                            // flow what to do.
                            if (r1.status == ListenStatus.NO_SPEECH && transcript.isEmpty()) {
                                silentAudio++
                                if (silentAudio < 3) {
                                    note("audio turn: quiet, AI mic stays open")
                                    queue.addFirst(st)
                                } else {
                                    note("audio turn: still quiet, ask again on AI")
                                    silentAudio = 0
                                    queue.clear(); queue.addAll(flow.onNothingHeard())
                                }
                                continue
                            }
                            // Can still be null here for an OK or NO_SPEECH verdict with no AI
                            // turn; the choice below then goes to onNothingHeard.
                            val ait = r1.ai
                            // A real answer ends the silent streak.
                            silentAudio = 0
                            // A transcript that is only our own prompt heard again.
                            val echo = transcript.isNotEmpty() &&
                                EchoFilter.filter(listOf(transcript), { it }, prompts.toList(), 0.6).isEmpty()
                            // An echo is re-listened at most twice in a row. On the third echo the
                            // turn settles, and since echo is true it is treated as nothing heard.
                            if (echo && echoRetries < 2) {
                                echoRetries++
                                note("audio turn: echo of the prompt dropped")
                                // Shows the echoed words with a SILENCE action so the UI can see
                                // what was dropped.
                                onTurn(Turn(transcript, VoiceFlow.Action.SILENCE, flow.stage, r1.status))
                                wait(520); cueArmed = true; queue.addFirst(st); continue
                            }
                            // Any settled turn ends the echo streak for both listeners.
                            echoRetries = 0
                            queue.clear()
                            // Only non-empty transcripts reach the chat, including an echo that
                            // settled after its retries.
                            if (transcript.isNotEmpty()) chat(Chat(true, transcript))
                            // The flow is called before the log entry is built, so lastAction and
                            // lastPhraseActionName describe the reaction to this answer.
                            val next: List<VoiceFlow.Step> =
                                if (ait != null && transcript.isNotEmpty() && !echo) flow.onAiTurn(ait)
                                else flow.onNothingHeard()
                            // The exchange log, with the AI turn's fields.
                            log.add(TurnLog(
                                log.size, stageName, "audio", "", transcript, ait?.intent ?: "",
                                flow.lastAction.name,
                                turnId = r1.turnId, tokens = r1.tokens,
                                audioMs = r1.audioMs, phraseAction = flow.lastPhraseActionName,
                            ))
                            // A settled turn with no words is reported as NO_SPEECH even when the
                            // AI call returned OK.
                            onTurn(Turn(transcript, flow.lastAction, flow.stage,
                                if (transcript.isEmpty()) ListenStatus.NO_SPEECH else r1.status))
                            // Appended to the just-cleared queue, so the flow's steps alone drive
                            // what happens next.
                            queue.addAll(next)
                            continue
                        }
                    }
                    // Phone route.
                    phase(Phase.LISTENING_PHONE)
                    // Re-sends the listening marker because the earlier one belonged to the AI
                    // listener, which did not settle this turn.
                    if (fellBack) onTurn(Turn(flow.lastHeard, flow.lastAction, flow.stage, ListenStatus.OK, true))
                    // Example: with silenceMs 1500 the phone bound is 30000 + 1500 = 31500 ms; a
                    // timeout becomes an empty ERROR result and continues like any failed listen.
                    val stageName = flow.stageName()
                    // Bounded backstop (see [listenWatchdogMs]): a stalled OS recognizer
                    // must not freeze the loop. A trip reads as ERROR.
                    val r = withTimeoutOrNull(listenWatchdogMs(st.silenceMs)) { listen(st.silenceMs) }
                        ?: ListenResult(emptyList(), ListenStatus.ERROR)
                        .also { note("phone recognizer: watchdog, no result") }
                    // A fall-back listen was already counted on the AI side.
                    if (!fellBack) turns++
                    if (fellBack && r.alts.any { it.text.isNotBlank() } && audioOn) {
                        audioOn = false
                        note("gate missed speech -> phone recognizer for this session")
                    }
                    // A mic that cannot start ends the conversation with its status.
                    if (r.status == ListenStatus.NO_PERMISSION || r.status == ListenStatus.UNAVAILABLE) {
                        // UNAVAILABLE also ends the run here, unlike the AI side, which stops only
                        // on NO_PERMISSION.
                        onTurn(Turn("", VoiceFlow.Action.SILENCE, flow.stage, r.status))
                        queue.clear()
                        return
                    }
                    // Blank alternatives are dropped before echo filtering, so a blank-only result
                    // counts as nothing heard rather than as an echo.
                    val raw = r.alts.filter { it.text.isNotBlank() }
                    // Uses the filter's default threshold, whereas the AI route passes 0.6.
                    val heard = EchoFilter.filter(raw, { it.text }, prompts.toList())
                    // A transcript that is ONLY our own prompt, heard again: re-listen, do not settle.
                    if (raw.isNotEmpty() && heard.isEmpty() && echoRetries < 2) {
                        echoRetries++
                        onTurn(Turn(raw.first().text, VoiceFlow.Action.SILENCE, flow.stage, r.status))
                        // Echo re-listens on this route skip both the 520 ms pause and the cue.
                        queue.addFirst(st); continue
                    }
                    echoRetries = 0
                    queue.clear()
                    // The shopkeeper's words into the chat, the echo-dropped first alternative if none is left.
                    (heard.firstOrNull() ?: raw.firstOrNull())?.let { chat(Chat(true, it.text)) }
                    // Three-way choice: nothing usable goes to onNothingHeard; words the flow
                    // cannot place go to the AI brain when one is injected; everything else stays
                    // local in onHeard.
                    val next: List<VoiceFlow.Step> = if (heard.isEmpty()) flow.onNothingHeard()
                        else if (ai != null && !flow.handlesLocally(heard)) {
                            // An unmatched reply is about to reach the brain — say so.
                            phase(Phase.UNDERSTANDING)
                            // Fired before the brain call so a filler can play while it works; it
                            // is never fired for locally handled or empty turns.
                            onUnderstand()
                            ai(heard)
                        } else flow.onHeard(heard)
                    // The log and marker take the top surviving alternative, or an empty string
                    // when everything was filtered out.
                    val word = heard.firstOrNull()?.text ?: ""
                    // Phone entries carry the device text only; transcript, intent and the AI turn
                    // fields stay at their defaults.
                    log.add(TurnLog(log.size, stageName, "device", word, "", "", flow.lastAction.name,
                        phraseAction = flow.lastPhraseActionName))
                    // Like the AI route, an OK listen with nothing surviving the filters is
                    // reported as NO_SPEECH.
                    onTurn(
                        Turn(
                            word,
                            flow.lastAction,
                            flow.stage,
                            if (heard.isEmpty() && r.status == ListenStatus.OK) ListenStatus.NO_SPEECH else r.status,
                        ))
                    queue.addAll(next)
                }
                is VoiceFlow.Step.Save -> {
                    // The save's returned steps become the whole plan; an empty list ends the run.
                    queue.clear(); queue.addAll(save(st))
                }
                is VoiceFlow.Step.Lookup -> {
                    // With the default lookup, the flow is told the lookup failed.
                    queue.clear(); queue.addAll(lookup(st))
                }
                is VoiceFlow.Step.SwitchCustomer -> { queue.clear(); switchTo(st) }
                is VoiceFlow.Step.CreateCustomer, is VoiceFlow.Step.OpenForm -> queue.clear()
                // Clearing the queue is enough to stop, because the loop condition then fails.
                VoiceFlow.Step.End -> queue.clear()
            }
        }
    }
}
