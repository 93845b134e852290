/*
 * Checks PhraseMatcher, which maps utterances to actions from a phrase table with fillers, slots
 * and taught phrases. It also checks ProductCatalog, which matches spoken product names against
 * master and shop entries. The matcher fixture lists haan under two keys and includes a key that
 * is not an Action.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.jaldaza.smartkhata.core.PhraseMatcher.Action
import tech.jaldaza.smartkhata.core.ProductCatalog.Entry

class MatchingTest {
    private val m = PhraseMatcher.fromJson("""{"actions":{
        "CANCEL":["cancel karo","band karo"], "REMOVE_ITEM":["<item> hatao"],
        "TODAY_UDHAR":["aaj udhar"], "TODAY_JAMA":["aaj jama"],
        "CONFIRM_YES":["haan"], "SAY_NO":["haan","nahi"], "NOT_AN_ACTION":["foo"]},
        "fillers":["karo","ji"]}""")

    @Test fun phrasesMatchOverFillersAndTypos() {
        assertEquals(Action.CANCEL, m.decide("cancel karo ji"))
        assertEquals(Action.CANCEL, m.decide("cancal"))
    }

    @Test fun ambiguousKeysAndUnknownActionsAreDropped() {
        // CONFIRM_YES drops out because its only phrase is shared with SAY_NO, which stays through
        // nahi. NOT_AN_ACTION is dropped as an unknown key.
        assertEquals(setOf(Action.CANCEL, Action.REMOVE_ITEM, Action.TODAY_UDHAR, Action.TODAY_JAMA, Action.SAY_NO), m.actions())
        assertNull(m.decide("haan"))
    }

    @Test fun slotPhraseNeedsAnItem() {
        assertEquals(Action.REMOVE_ITEM, m.decide("cheeni hatao"))
        assertNull(m.decide("hatao"))
    }

    @Test fun closeRunnerUpIsNotDecided() {
        // The best score passes the threshold, yet decide gives no action because a runner-up
        // scores close to it.
        val r = m.match("aaj udhar jama")
        assertTrue(r.score >= m.threshold)
        assertNull(m.decide("aaj udhar jama"))
    }

    @Test fun taughtPatternFillsItemAndNumberSlots() {
        val t = m.withTaught(mapOf("REMOVE_ITEM" to listOf("<item> <qty> kam karo")))
        // The item slot takes two words, and the qty slot collects the number into the last field.
        assertEquals(PhraseMatcher.Exact(Action.REMOVE_ITEM, "<item> <qty> kam karo", "cheeni aloo", true, listOf("2")),
            t.exact("cheeni aloo 2 kam karo"))
    }

    @Test fun taughtPhraseLocksItsKey() {
        val t = m.withTaught(mapOf("PAUSE" to listOf("band karo")))
        // Teaching band karo under PAUSE takes that phrase away from CANCEL.
        assertEquals(Action.PAUSE, t.match("band karo abhi").action)
    }

    @Test fun sharedMergesTaughtWhicheverArrivesFirst() {
        // The blank phrase and the unknown key are dropped, so one taught phrase remains once the
        // bundled matcher is installed after it.
        PhraseMatcher.installTaught(PhraseMatcher.taughtMap(listOf(
            "band karo" to "PAUSE", " " to "PAUSE", "ruko" to "NOPE")))
        PhraseMatcher.installBundled(m)
        assertEquals(1, PhraseMatcher.shared!!.taughtCount)
        PhraseMatcher.installTaught(emptyMap())
        // With nothing taught, the shared matcher is the bundled instance itself.
        assertSame(m, PhraseMatcher.shared)
    }

    private val milk = Entry("Milk", name_hi = "दूध", aliases = listOf("doodh"), category = "generic")
    private val rice = Entry("Rice", aliases = listOf("chawal"))
    private val chai = Entry("Chai")
    private val sabun = Entry("Sabun")
    private val sabut = Entry("Sabut")
    /**
     * The second list holds shop entries. The shop's Cheeni shares its key with the master Sugar
     * alias.
     */
    private val cat = ProductCatalog(listOf(milk, rice, chai, sabun, sabut, Entry("Sugar", aliases = listOf("cheeni"))),
        listOf(Entry("Cheeni", price_paise = 4500)))

    @Test fun productsMatchAcrossScriptsFillersAndNearSounds() {
        assertEquals(milk, cat.match("दूध"))
        assertEquals(milk, cat.match("doodh do"))
        assertEquals(rice, cat.match("chawel"))
        assertNull(cat.match("dad"))
        assertNull(cat.match("haan ji"))
    }

    @Test fun shopItemWinsItsKey() {
        assertEquals(Entry("Cheeni", price_paise = 4500, shop = true), cat.match("cheeni"))
    }

    @Test fun nameSoundingLikeAFillerMatchesOnlyWhole() {
        assertEquals(chai, cat.match("Chai!"))
        // A trailing filler word stops chai from matching, while punctuation alone does not.
        assertNull(cat.match("chai do"))
    }

    @Test fun tiesAreOfferedAsChoices() {
        // A prefix shared by two names returns both as choices; an exact name returns none.
        assertEquals(listOf(sabun, sabut), cat.ambiguous("sabu"))
        assertEquals(emptyList<Entry>(), cat.ambiguous("sabun"))
    }

    @Test fun soundDistanceAndMasterParsing() {
        // d and t count as one step apart, while p and k count as two.
        assertEquals(1, ProductCatalog.soundDist("dal", "tal"))
        assertEquals(2, ProductCatalog.soundDist("pal", "kal"))
        assertEquals(listOf(Entry("Dal", unit = "kg")), ProductCatalog.parseMaster("""{"items":[{"name":"Dal","unit":"kg","x":1}]}"""))
        assertEquals(emptyList<Entry>(), ProductCatalog.parseMaster("{"))
        assertEquals("दूध", milk.display("hi"))
        assertEquals("Rice", rice.display("hi"))
    }
}
