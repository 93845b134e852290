/*
 * Runs VoiceController over a scripted two-turn conversation with stubbed speak, listen, phrase,
 * save and wait hooks. It then checks the saved step and the closing phrase.
 */
package tech.jaldaza.smartkhata.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceControllerTest {
    @Test fun scriptedConversationReachesSave() = runBlocking {
        val flow = VoiceFlow(customerName = "Ramesh")
        val script = ArrayDeque(listOf("500 udhar", "haan"))
        val spoken = ArrayList<String>()
        var saved: VoiceFlow.Step.Save? = null
        // Each listen pops the next scripted answer. Save records the step and reports it back to
        // the flow with a balance of 500.
        val ctl = VoiceController(flow, speak = { spoken.add(it); true },
            listen = { ListenResult.ok(listOf(VoiceFlow.Heard(script.removeFirst(), 0.9f))) },
            phrase = { k, a -> "$k $a" },
            save = { saved = it; flow.onSaved(it.type, it.amount, 500) }, wait = {})
        ctl.run(flow.start())
        assertEquals(VoiceFlow.Step.Save("UDHAR", 500, "", 0, emptyList()), saved)
        assertTrue(spoken.last().startsWith("saved_udhar"))
    }
}
