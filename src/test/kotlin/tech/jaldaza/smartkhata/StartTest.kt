package tech.jaldaza.smartkhata

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore

/** The app from its start, through MainActivity: the gates, then card taps and owner routes on home. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var s: BackendStub
    private val mobile = "9876543210"
    // Effects queued and drained on the main thread, as on a device: a card tap navigates.
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    // The host's part: keystore and server before MainActivity builds App's Graph.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            FakeKeyStore.install()
            s = BackendStub().start()
            System.setProperty("backend.url", s.url)
            s.addCustomer(s.addShop("Shop", mobile), "Ramesh", cardUid = "04A1B2C3")
        }
        override fun after() { s.stop(); System.clearProperty("backend.url") }
    }).around(rule)

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private fun text(id: Int) = app.getString(id)
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    private fun await(t: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** First start: language, sign-in with the code the server printed, PIN set twice, then home. */
    private fun toHome() {
        tap("English")
        rule.onNodeWithText(text(R.string.mobile_number)).performTextInput(mobile)
        tap(text(R.string.send_code))
        await(text(R.string.enter_code))
        rule.onNodeWithText(text(R.string.enter_code)).performTextInput(s.lastCode(mobile)!!)
        tap(text(R.string.verify))
        await(text(R.string.pin_set_title))
        "12341234".forEach { tap(it.toString()) }
        await(text(R.string.today_udhar))
        // Keypad entries: with the voice assistant on, a tap starts a spoken conversation (or, for an
        // unknown card, the owner's voice registration), which the host has no microphone for.
        app.graph.prefs.voiceAssistantOn = false
    }

    @Test fun firstStartReachesHome() {
        toHome()
        assertEquals("en", app.graph.prefs.language)
        assertTrue(app.graph.prefs.checkPin("1234"))
        rule.onNodeWithText(text(R.string.today_jama)).assertExists()
    }

    @Test fun cardTapOnHomeOpensThatCustomersEntry() {
        toHome()
        rule.waitUntil(20_000) { runBlocking { app.graph.db.cards().byUid("04A1B2C3") } != null }
        app.graph.cards.publish(CardInput.Rfid("04A1B2C3", "bluetooth"))
        await("Ramesh")
    }

    @Test fun unknownCardShowsTheResultDialog() {
        toHome()
        app.graph.cards.publish(CardInput.Rfid("0499AABB", "bluetooth"))
        await(text(R.string.unknown_card_title))
    }

    @Test fun ownerRouteAsksForThePinOnceThenOpens() {
        toHome()
        app.graph.prefs.ownerUnlocked = false
        rule.onNodeWithContentDescription(text(R.string.owner_settings)).performClick()
        await(text(R.string.owner_pin))
        "1234".forEach { tap(it.toString()) }
        await(text(R.string.owner_menu))
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await(text(R.string.today_udhar))
        rule.onNodeWithContentDescription(text(R.string.owner_settings)).performClick()
        await(text(R.string.owner_menu))
    }
}
