/*
 * Dedupes each card or QR read, records its source and id in observable state, then emits it to
 * current subscribers or, when there are none, keeps it as the one pending input that a later
 * screen claims once through takePending. Bluetooth status is tracked separately through setBt.
 */
package tech.jaldaza.smartkhata.input

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import tech.jaldaza.smartkhata.core.CardInput

/**
 * Any card/QR input, from anywhere, funnels through here.
 *
 *  - If a screen is collecting, emit IMMEDIATELY.
 *  - If nobody is collecting, HOLD it as `pending` instead of emitting.
 *
 * A screen picks up `pending` via takePending().
 */
class CardBus {
    /**
     * tryEmit never suspends: while fewer than 8 items are buffered it succeeds, otherwise it
     * returns false and that input is not delivered.
     */
    private val _events = MutableSharedFlow<CardInput>(extraBufferCapacity = 8)
    val events: SharedFlow<CardInput> = _events

    /** The one pending, undelivered input. Set when no collector, consumed by takePending(). */
    @Volatile
    private var pending: CardInput? = null

    val lastSource = MutableStateFlow("")
    val lastUid = MutableStateFlow("")
    private var last: Pair<String, Long>? = null
    private val _btState = MutableStateFlow(BtState.OFF)
    val btState: StateFlow<BtState> = _btState

    fun setBt(s: BtState) { _btState.value = s }

    fun publish(input: CardInput, now: Long = System.currentTimeMillis()) {
        val key = when (input) { is CardInput.Rfid -> input.uid; is CardInput.Qr -> input.payload }
        val l = last
        // An RFID uid and a QR payload share one key, so equal reads at 1000 and 2400 ms count as
        // one event, while a read at 2600 ms is new.
        if (l != null && l.first == key && now - l.second < 1500) return // dedupe double-read
        last = key to now
        when (input) {
            is CardInput.Rfid -> { lastSource.value = input.source; lastUid.value = input.uid }
            else -> lastSource.value = "qr"
        }
        // A newer input overwrites any older pending one.
        if (_events.subscriptionCount.value == 0) {
            pending = input            // no collector yet: hold
        } else {
            _events.tryEmit(input)     // collector present: immediate, absorbs bursts
        }
    }

    /** Pop the pending input. */
    fun takePending(): CardInput? {
        val p = pending
        pending = null
        return p
    }
}
