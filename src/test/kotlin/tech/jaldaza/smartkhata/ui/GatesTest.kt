/*
 * Robolectric Compose tests for everything a user meets before the main screens: choosing a
 * language, signing in by phone code, then either restoring the only shop, choosing among several
 * or creating one, setting and entering a PIN, and the unknown-card dialog. Each test seeds the
 * backend stub with shops, drives the screen through its visible labels and asserts on g.prefs or
 * on the stub's state. The host rule has to run before the compose rule.
 */
package tech.jaldaza.smartkhata.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.data.CardResult
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore
import tech.jaldaza.smartkhata.ui.screens.CardResultDialog
import tech.jaldaza.smartkhata.ui.screens.LanguageScreen
import tech.jaldaza.smartkhata.ui.screens.LoginFlow
import tech.jaldaza.smartkhata.ui.screens.PinGate
import tech.jaldaza.smartkhata.ui.screens.PinSetupScreen

/** The gates before the main screens, on the app's Graph against the backend stand-in over loopback. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {
    /**
     * app and g are getters, so every use reads the current application and its graph.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val g get() = app.graph
    /**
     * Set in the host rule's before and stopped in its after, so each test gets its own stub.
     */
    private lateinit var s: BackendStub

    // The keystore and the server come before the Graph; the compose rule's activity is not in the app's manifest.
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            FakeKeyStore.install()
            s = BackendStub().start()
            // The stub's url stays under backend.url only for the duration of one test.
            System.setProperty("backend.url", s.url)
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        override fun after() { s.stop(); System.clearProperty("backend.url") }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun text(id: Int) = app.getString(id)
    private fun tap(label: String) = rule.onNodeWithText(label).performClick()
    private fun type(label: Int, value: String) = rule.onNodeWithText(text(label)).performTextInput(value)
    private fun keys(pin: String) = pin.forEach { tap(it.toString()) }
    /**
     * Polls the semantics tree for up to 10 seconds until some node shows t.
     */
    private fun await(t: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    /** Mobile → code (as the server printed it, plus [extra]) → verify; true once the flow is done. */
    private fun signIn(mobile: String, extra: String = ""): () -> Boolean {
        // The callback sets done, and the returned closure reads it later, so a caller can make
        // more taps before waiting.
        var done = false
        rule.setContent { SkTheme { LoginFlow(g) { done = true } } }
        type(R.string.mobile_number, mobile)
        tap(text(R.string.send_code))
        await(text(R.string.enter_code))
        // lastCode is the code the stub issued for this number; any extra text appended to it
        // makes the code wrong.
        type(R.string.enter_code, s.lastCode(mobile)!! + extra)
        tap(text(R.string.verify))
        return { done }
    }

    private fun restored(done: () -> Boolean) {
        rule.waitUntil(10_000) { done() }
        // Both flags must be set, so reaching this point means the login went through and the
        // restore after it finished.
        assertTrue(g.prefs.loggedIn && g.prefs.restoreDone)
    }

    @Test fun languagePickGivesItsCode() {
        var picked: String? = null
        rule.setContent { SkTheme { LanguageScreen { picked = it } } }
        // Tapping the English option passes the code "en" to the callback.
        tap("English")
        assertEquals("en", picked)
    }

    @Test fun ownerOfOneShopSignsInAndRestores() {
        // With one shop on the number, sign-in goes straight to restore without a chooser.
        s.addShop("Kirana", "9876543210")
        restored(signIn("9876543210"))
        assertEquals("Kirana", g.prefs.shopName)
    }

    @Test fun ownerOfTwoShopsChoosesOne() {
        s.addShop("Kirana", "9876543210"); s.addShop("Medical", "9876543210")
        val done = signIn("9876543210")
        // With two shops on the number, a list appears and the tapped shop becomes the restored
        // one.
        await("Medical")
        tap("Medical")
        restored(done)
        assertEquals("Medical", g.prefs.shopName)
    }

    @Test fun numberWithNoShopRegistersOne() {
        // A number with no shop is shown the create-shop form instead.
        val done = signIn("9123456780")
        await(text(R.string.create_shop))
        type(R.string.shop_name, "Nayi Dukan")
        type(R.string.owner_name, "Asha")
        tap(text(R.string.create_shop))
        restored(done)
        assertEquals("Nayi Dukan", g.prefs.shopName)
    }

    @Test fun wrongCodeShowsTheServersMessage() {
        s.addShop("Kirana", "9876543210")
        // Appending "9" makes the code wrong. The stub's "invalid code" message is shown and
        // loggedIn stays false.
        signIn("9876543210", extra = "9")
        await("invalid code")
        assertFalse(g.prefs.loggedIn)
    }

    @Test fun pinSetupStoresOnlyAMatchingConfirmation() {
        rule.setContent { SkTheme { PinSetupScreen { g.prefs.setPin(it) } } }
        // 1234 followed by 1235 shows the mismatch message and stores nothing; 1234 entered twice
        // stores the PIN.
        keys("1234"); keys("1235")
        rule.onNodeWithText(text(R.string.pin_mismatch)).assertExists()
        assertFalse(g.prefs.hasPin)
        keys("1234"); keys("1234")
        assertTrue(g.prefs.checkPin("1234"))
    }

    @Test fun pinGateRefusesAWrongPin() {
        g.prefs.setPin("4321")
        var unlocked = false
        rule.setContent { SkTheme { PinGate(g, {}, { unlocked = true }) } }
        // 1111 shows the wrong-PIN message and leaves the gate locked; the stored 4321 unlocks it.
        keys("1111")
        rule.onNodeWithText(text(R.string.pin_wrong)).assertExists()
        assertFalse(unlocked)
        keys("4321")
        assertTrue(unlocked)
    }

    @Test fun ownerMayRegisterAnUnknownCard() {
        // With the role set to owner, the dialog shows the new-customer button, and tapping it
        // hands the card's uid to the last callback.
        g.prefs.role = "owner"
        var uid: String? = null
        rule.setContent { SkTheme { CardResultDialog(g, CardResult.Unknown("04A1B2C3"), {}, { uid = it }) } }
        assertNull(uid)
        tap(text(R.string.new_customer))
        assertEquals("04A1B2C3", uid)
    }
}
