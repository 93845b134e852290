/*
 * Drives EntryScreen under Robolectric against the server HostRule starts, whose before() also
 * seeds one shop owned by the number customer() signs in with. Every test first calls customer()
 * to set shop features, add a customer, sign the app in through the server's OTP flow and wait for
 * that customer to reach the local database, then renders the screen with the customer's local
 * key. Interaction goes by visible text only: node() waits for a label, tap() scrolls to it and
 * clicks it, and type() presses keypad digits and then the entry kind. Results are checked twice,
 * in the screen's balance line and in the server's own balance.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.HostRule
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn

/** The entry screen (jobs 7 and 8) with App's Graph against the stand-in server over loopback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EntryScreenTest {
    /**
     * Id of the shop seeded in host's before(); lateinit because it exists only once the rule has
     * run for the current test.
     */
    private lateinit var shop: String
    private val compose = createComposeRule()
    /**
     * super.before() runs first so the server exists when addShop is called.
     */
    private val host = object : HostRule() {
        override fun before() { super.before(); shop = server.addShop("Shop", "9876543210") }
    }
    /**
     * These are getters, not stored values, so host is read at each use and not while the test
     * object is built, before the rules run.
     */
    private val app get() = host.app
    private val g get() = app.graph
    private val s get() = host.server

    /**
     * host is the outer rule, so its setup runs ahead of the compose rule's and its teardown runs
     * after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Formats a string resource through the app, so the assertions follow the resource text
     * instead of hard-coding it.
     */
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)

    /** A customer of the shop, signed in and restored; returns the server id and the local key. */
    private fun customer(limit: Long = 0, otp: Boolean = false, owes: Long = 0): Pair<String, String> = runBlocking {
        s.shops.getValue(shop).features["manual_entry_otp"] = otp
        s.shops.getValue(shop).features["ai_voice"] = false
        val id = s.addCustomer(shop, "Ramesh", "9000000001", limit)
        if (owes > 0) s.addEntry(shop, id, "UDHAR", owes)
        g.client.call { otp(OtpIn("9876543210")) }
        g.repo.afterLogin(g.client.call { verify(VerifyIn("9876543210", s.lastCode("9876543210")!!, g.repo.deviceIn())) })
        compose.waitUntil(15_000) { runBlocking { g.db.customers().byServerId(id) } != null }
        id to g.db.customers().byServerId(id)!!.clientUuid
    }

    /**
     * Waits up to 10 s for any node with exactly this text; the returned interaction still fails
     * on use if more than one node matches.
     */
    private fun node(t: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(t)
    }

    /**
     * performScrollTo throws for a node outside a scrollable container, so its failure is ignored
     * and the click goes ahead.
     */
    private fun tap(t: String) { node(t).also { n -> runCatching { n.performScrollTo() } }.performClick() }

    /**
     * For example, type("100", R.string.udhar) taps the keys 1, 0 and 0, then the Udhar label;
     * each key is found by its digit text.
     */
    private fun type(amount: String, kind: Int) { amount.forEach { tap(it.toString()) }; tap(text(kind)) }

    @Test fun keypadUdharThenJamaChangeTheBalanceAndUndoTakesTheJamaBack() {
        val (id, k) = customer()
        // The counter keys EntryScreen, so bumping it drops the first composition and the second
        // entry starts from fresh screen state.
        var screen by mutableIntStateOf(0)
        compose.setContent { key(screen) { EntryScreen(g, k, null, null, false, null, false, false, false, {}, {}) } }
        type("100", R.string.udhar); tap(text(R.string.save))
        // 100 Udhar on an empty ledger gives a balance of 100.
        node(text(R.string.new_balance, "100"))
        assertEquals(100L, s.balance(id))
        screen++
        type("40", R.string.jama); tap(text(R.string.save))
        // 100 owed minus 40 paid gives 60.
        node(text(R.string.new_balance, "60"))
        node(text(R.string.saved_on_server))
        assertEquals(60L, s.balance(id))
        // The undo label carries a seconds count. Formatting it with 0 and cutting at the first
        // "(" leaves a prefix that matches whatever count is showing.
        compose.onNode(hasText(text(R.string.undo_seconds, 0).substringBefore("("), substring = true)).performClick()
        node(text(R.string.key_clear))
        // Undo voids the 40 Jama on the server, so it is polled until 100 is owed again.
        compose.waitUntil(10_000) { s.balance(id) == 100L }
    }

    @Test fun udharPastTheLimitWarnsAndTheBlockingShopCannotSaveIt() {
        // A limit of 50 with 60 typed as Udhar crosses it by 10.
        val (_, k) = customer(limit = 50)
        compose.setContent { EntryScreen(g, k, null, null, false, null, false, false, false, {}, {}) }
        type("60", R.string.udhar)
        node(text(R.string.limit_will_cross, "50"))
        compose.onNodeWithText(text(R.string.save)).assertIsNotEnabled()
    }

    @Test fun manualUdharSavesOnlyWithTheCustomersCode() {
        val (id, k) = customer(otp = true)
        // No keys are typed: the 100 and "UDHAR" given to EntryScreen are what gets saved, as the
        // final balance of 100 shows.
        compose.setContent { EntryScreen(g, k, 100, "UDHAR", false, null, false, false, true, {}, {}) }
        tap(text(R.string.save))
        tap(text(R.string.otp_send))
        // The code is made on the server only when the app asks for it, so it is polled until it
        // exists.
        compose.waitUntil(10_000) { s.manualCode(id) != null }
        val code = s.manualCode(id)!!
        // Picks a six-digit code that surely differs from the real one: 222222 when the real one
        // is 111111, else 111111.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.otp_code))).performTextReplacement(if (code == "111111") "222222" else "111111")
        tap(text(R.string.otp_verify_save))
        node("invalid code")
        // A wrong code must leave the server ledger untouched.
        assertEquals(0L, s.balance(id))
        compose.onNode(hasSetTextAction() and hasText(text(R.string.otp_code))).performTextReplacement(code)
        tap(text(R.string.otp_verify_save))
        node(text(R.string.new_balance, "100"))
        assertEquals(100L, s.balance(id))
    }

    @Test fun spokenOrderSavesTheBillsTotalAndABalanceQuestionAnswersFromTheLedger() {
        // The ledger starts at 250 owed, and the balance question should report that amount.
        val (id, k) = customer(owes = 250)
        g.prefs.beepCueOn = false
        g.speaker.setEnabled(false)
        // Answers are heard in this order; once the queue is empty, every listen returns silence.
        val answers = ArrayDeque(listOf("balance batao", "do kilo cheeni aur ek packet namak", "bas", "nahi", "haan"))
        VoiceTestHooks.listen = { answers.removeFirstOrNull()?.let { ListenResult.ok(listOf(VoiceFlow.Heard(it, 1f))) } ?: ListenResult.silence }
        compose.setContent { EntryScreen(g, k, null, null, false, null, true, false, false, {}, {}) }
        // Waits up to 30 s for the app to post a conversation whose outcome is saved.
        compose.waitUntil(30_000) { s.conversations.any { it.outcome == "saved" } }
        // 365 is the 250 already owed plus 115 for the spoken order.
        assertEquals(365L, s.balance(id))
        // The expected line is built with the app's own speaker pack for the current voice
        // language, so the check does not depend on its wording. single() also requires exactly
        // one posted conversation.
        val balanceLine = g.speaker.pack(g.prefs.voiceLang).balanceLine("Ramesh", 250)
        assertTrue(s.conversations.single().turns.any { it.appReply.contains(balanceLine) })
    }
}
