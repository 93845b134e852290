/*
 * Tests how CardBus hands card reads on. With no collector, a read is held as a single pending
 * input that one takePending consumes. A repeat of the same card inside a time window is dropped.
 * A collector on events receives the read directly and leaves nothing pending. lastSource and
 * lastUid always follow the newest read.
 */
package tech.jaldaza.smartkhata.input

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tech.jaldaza.smartkhata.core.CardInput

class CardBusTest {
    private val a = CardInput.Rfid("04A1B2C3", "bt")
    private val b = CardInput.Rfid("0A0B0C0D", "nfc")

    /**
     * Only the newer of two reads is kept, and only the first takePending returns it.
     */
    @Test fun withoutCollectorTheNewestInputWaitsForOneTake() {
        val bus = CardBus()
        bus.publish(a, 1000)
        bus.publish(b, 1100)
        assertEquals(b, bus.takePending())
        assertNull(bus.takePending())
        assertEquals("nfc", bus.lastSource.value)
        assertEquals("0A0B0C0D", bus.lastUid.value)
    }

    @Test fun repeatedReadWithinTheWindowIsDropped() {
        val bus = CardBus()
        // Reads 1400 apart (1000 and 2400) count as one, while a read 1600 after the first (at
        // 2600) passes.
        bus.publish(a, 1000); bus.takePending()
        bus.publish(a, 2400)
        assertNull(bus.takePending())
        bus.publish(a, 2600)
        assertEquals(a, bus.takePending())
    }

    @Test fun collectorGetsInputAtOnce() = runBlocking {
        val bus = CardBus()
        // UNDISPATCHED starts collecting before publish runs, so the event reaches the collector
        // rather than the pending slot.
        val got = async(start = CoroutineStart.UNDISPATCHED) { bus.events.first() }
        val qr = CardInput.Qr("SK1.x")
        bus.publish(qr, 1000)
        assertEquals(qr, got.await())
        assertEquals("qr", bus.lastSource.value)
        assertNull(bus.takePending())
    }
}
