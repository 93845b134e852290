/*
 * Walks VoiceFlow through sale, balance lookup, silence and new-customer conversations. It uses
 * the real product and phrase asset files, read by relative path from the module directory. Each
 * test feeds recognised text through onHeard and checks the stage or the steps returned.
 */
package tech.jaldaza.smartkhata.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tech.jaldaza.smartkhata.core.VoiceFlow.Stage
import tech.jaldaza.smartkhata.core.VoiceFlow.Step

class VoiceFlowTest {
    private val catalog = ProductCatalog(ProductCatalog.parseMaster(File("src/main/assets/master_products.json").readText()))

    @Before fun phrases() {
        // Reinstalls the bundled phrase set as the shared matcher before each test.
        PhraseMatcher.installBundled(PhraseMatcher.fromJson(File("src/main/assets/voice/phrases.json").readText()))
    }

    /**
     * Wraps the text as a single recognition alternative with confidence 0.9.
     */
    private fun VoiceFlow.hear(s: String) = onHeard(listOf(VoiceFlow.Heard(s, 0.9f)))

    @Test fun saleFromFirstPromptToSave() {
        val f = VoiceFlow(lang = "hi", catalog = catalog, customerName = "Ramesh")
        assertEquals(Step.Say("va_ask_intent", mapOf("name" to "Ramesh")), f.start().first())
        f.hear("do kilo cheeni aur ek packet namak")
        assertEquals(Stage.ASK_MORE, f.stage)
        f.hear("bas")
        assertEquals(Stage.ASK_PAID, f.stage)
        f.hear("50")
        assertEquals(Stage.CONFIRM_PARTIAL, f.stage)
        val save = f.hear("haan").single() as Step.Save
        // With 50 paid now, the save is an UDHAR of 115.
        assertEquals(listOf("UDHAR", 115L, 50L), listOf(save.type, save.amount, save.paidNow))
        // With lang hi, the item names come back in Devanagari.
        assertEquals(listOf("चीनी", "नमक"), save.items.map { it.name })
    }

    @Test fun anOrderWithDoIsNoRemovalOnAnEmptyBill() {
        val f = VoiceFlow(lang = "hi", catalog = catalog, customerName = "Ramesh")
        f.start()
        // Here do is a quantity, so the line adds a row of 100 rupees instead of removing one.
        f.hear("udhar do kilo chawal sau rupaye")
        assertEquals(listOf(100L), f.bill.map { Money.paiseToRupees(it.totalPaise ?: 0) })
    }

    @Test fun balanceLookup() {
        val f = VoiceFlow(customerName = "Ramesh")
        f.start()
        assertEquals(listOf(Step.Lookup("balance")), f.hear("balance batao"))
        val info = VoiceFlow.Info(null, 250, 0, 0, emptyList(), "k1")
        // Info carries the balance of 250; a null Info means the lookup failed.
        assertEquals(Step.Say("balance_due", mapOf("name" to "Ramesh", "amount" to 250L)), f.onLookup("balance", "", info).first())
        assertEquals(Step.Say("va_lookup_failed"), f.onLookup("balance", "", null).first())
    }

    @Test fun nothingHeardTwiceEnds() {
        val f = VoiceFlow()
        f.start()
        // The first silence ends by listening again; the second gives up.
        assertTrue(f.onNothingHeard().last() is Step.Listen)
        assertEquals(listOf(Step.Say("va_no_answer"), Step.End), f.onNothingHeard())
    }

    @Test fun unknownCardGathersNameAndMobile() {
        val f = VoiceFlow(needEmail = false, lang = "hi")
        f.startUnknownCard()
        f.hear("mera naam Mohan Lal hai")
        // Each digit is spoken as a word, and the words join into the ten-digit mobile.
        f.hear("nau aath saat chhe paanch chaar teen do ek shunya")
        assertEquals(listOf(Step.CreateCustomer("Mohan Lal", "9876543210")), f.hear("haan"))
        val g = VoiceFlow(needEmail = true, lang = "hi")
        g.startUnknownCard(); g.hear("Mohan")
        // When an email is needed, the flow opens a form with the name and mobile instead of
        // creating the customer.
        assertEquals(Step.OpenForm("Mohan", "9876543210"), g.hear("9876543210").last())
    }
}
