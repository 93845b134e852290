/*
 * Robolectric Compose tests of searching, linking cards, viewing and editing a customer, verifying
 * an email, and creating customers by hand or by voice. Each test seeds the stub from HostRule,
 * signs in through the Api, renders one screen and follows the effects back to the stub's records
 * or the local database. Card taps are injected with g.cards.publish, and spoken answers through
 * VoiceTestHooks.listen.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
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
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn

/** Customers list, detail and new customer (jobs 9-11), with App's Graph against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CustomersJobsTest {
    private lateinit var shop: String
    private val mobile = "9876543210"
    /**
     * The compose rule is created here but only wrapped into the chain below.
     */
    private val compose = createComposeRule()
    private val host = object : HostRule() {
        override fun before() { super.before(); shop = server.addShop("Shop", mobile) }
    }
    private val app get() = host.app
    private val g get() = app.graph
    private val s get() = host.server

    /**
     * The RuleChain runs host's before, which adds the shop after super.before, ahead of the
     * compose rule.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)

    private fun signIn() = runBlocking {
        g.client.call { otp(OtpIn(mobile)) }
        g.repo.afterLogin(g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) })
        // Unlike the other waits, this one allows 15 seconds for the stub to log the profile
        // request.
        compose.waitUntil(15_000) { s.calls.any { it.startsWith("GET /api/v1/shop/profile") } }
    }

    /**
     * Maps a stub customer id to its local clientUuid. The !! fails the test if the restore has
     * not stored that customer yet.
     */
    private fun key(serverId: String) = runBlocking { g.db.customers().byServerId(serverId)!!.clientUuid }

    /** The node with [t], once it is drawn (Room's flows run outside Compose's idling). */
    private fun node(t: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(t)
    }

    /**
     * Checks at once, without waiting, that no node shows t.
     */
    private fun gone(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()

    @Test fun searchFindsByNameAndByMobileAndWriteHandsTheKey() {
        // The search "mesh" then matches only Ramesh, giving a count of 1, and "1113" matches only
        // Gita's mobile.
        val ids = listOf("Ramesh" to "9000000001", "Suresh" to "9000000002", "Gita" to "9111111113")
            .map { s.addCustomer(shop, it.first, it.second) }
        signIn()
        var wrote: String? = null
        compose.setContent { CustomersScreen(g, {}, {}, { wrote = it }, {}) }
        node(text(R.string.customer_count, 3))
        compose.onNode(hasSetTextAction()).performTextReplacement("mesh")
        node(text(R.string.customer_count, 1))
        assertTrue(gone("Suresh") && gone("Gita") && !gone("Ramesh"))
        compose.onNode(hasSetTextAction()).performTextReplacement("1113")
        node("Gita")
        assertTrue(gone("Ramesh"))
        // The write action hands Gita's local key to the write callback.
        compose.onNodeWithText(text(R.string.cust_write_to)).performClick()
        assertEquals(key(ids[2]), wrote)
    }

    @Test fun cardTappedForLinkingBecomesTheCustomersCardOnTheServer() {
        val id = s.addCustomer(shop, "Ramesh")
        signIn()
        compose.setContent { CustomersScreen(g, {}, {}, {}, {}) }
        // Linking asks for a new card. An nfc read of 0A0B0C0D becomes an active card on the stub,
        // and the prompt then closes.
        node(text(R.string.cust_link_ledger)).performClick()
        node(text(R.string.tap_new_card))
        g.cards.publish(CardInput.Rfid("0A0B0C0D", "nfc"))
        compose.waitUntil(10_000) { s.cardsOf(id).any { it.uid == "0A0B0C0D" && it.status == "active" } }
        compose.waitUntil(10_000) { gone(text(R.string.tap_new_card)) }
    }

    @Test fun detailShowsTheBalanceAndLoadsAnOlderMonthFromTheServer() {
        val id = s.addCustomer(shop, "Ramesh")
        s.addEntry(shop, id, "UDHAR", 500)
        s.addEntry(shop, id, "JAMA", 200)
        signIn()
        // The 77 entry is dated noon on the first day of last month in Asia/Kolkata and added
        // after sign-in. The screen first shows 500 − 200 = 300 without it, and shows it only once
        // View loads the older month.
        val zone = ZoneId.of("Asia/Kolkata")
        s.addEntry(shop, id, "UDHAR", 77, LocalDate.now(zone).minusMonths(1).withDayOfMonth(1)
            .atStartOfDay(zone).plusHours(12).toInstant().toEpochMilli())
        compose.setContent { CustomerDetailScreen(g, key(id), {}, {}, {}) }
        node(Money.format(300))
        assertTrue(gone("+" + Money.format(77)))
        compose.onNodeWithText(text(R.string.view), substring = true).performScrollTo().performClick()
        node("+" + Money.format(77))
    }

    @Test fun editingNameAndLimitReachesTheServer() {
        val id = s.addCustomer(shop, "Ramesh")
        signIn()
        compose.setContent { CustomerDetailScreen(g, key(id), {}, {}, {}) }
        // The new name and a limit of 5000 are saved to the stub, and the screen then shows the
        // limit.
        node(text(R.string.edit)).performClick()
        compose.onNodeWithText(text(R.string.customer_name)).performTextReplacement("Ramesh Kumar")
        compose.onNodeWithText(text(R.string.udhar_limit_optional)).performTextReplacement("5000")
        compose.onNodeWithText(text(R.string.save)).performClick()
        compose.waitUntil(10_000) { s.customers.getValue(id).let { it.name == "Ramesh Kumar" && it.udharLimit == 5000L } }
        node(text(R.string.limit_value, 5000))
    }

    @Test fun emailChangeCompletesWithThePrintedCodeAndAWrongCodeIsRefused() {
        val id = s.addCustomer(shop, "Ramesh")
        signIn()
        compose.setContent { CustomerDetailScreen(g, key(id), {}, {}, {}) }
        // The code 000000 is refused with "invalid code" and the stub's email stays empty. The
        // code the stub issued then sets the email locally and marks it verified on the stub.
        node(text(R.string.email)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("ramesh@example.com")
        compose.onNodeWithText(text(R.string.send_code)).performClick()
        node(text(R.string.enter_code)).performTextReplacement("000000")
        compose.onNodeWithText(text(R.string.verify)).performClick()
        node("invalid code")
        assertEquals("", s.customers.getValue(id).email)
        compose.onNodeWithText(text(R.string.enter_code)).performTextReplacement(s.lastEmailCode(id)!!)
        compose.onNodeWithText(text(R.string.verify)).performClick()
        compose.waitUntil(10_000) { runBlocking { g.db.customers().get(key(id))!!.email } == "ramesh@example.com" }
        assertTrue(s.customers.getValue(id).emailVerified)
    }

    @Test fun newCustomerWithACardAndAPhotoReachesTheServerAndTheQrScreenDrawsTheCard() {
        signIn()
        // A 64×64 JPEG in the cache directory stands as the picture the gallery returns.
        val pic = File(app.cacheDir, "pic.jpg")
        pic.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The gallery answers at once with the picture.
        val gallery = object : ActivityResultRegistryOwner {
            // onLaunch dispatches RESULT_OK with the file's uri immediately, so no picker is ever
            // shown.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
                }
            }
        }
        // created switches the content from NewCustomerScreen to CardQrScreen once the new
        // customer's key arrives.
        var created by mutableStateOf<String?>(null)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides gallery) {
                created?.let { CardQrScreen(g, it, {}) } ?: NewCustomerScreen(g, null, {}, { created = it })
            }
        }
        compose.onNodeWithContentDescription(text(R.string.add_photo)).performClick()
        node(text(R.string.pick_gallery)).performClick()
        // The add-photo description disappears once the photo is set, which is what this waits
        // for.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(text(R.string.add_photo)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(text(R.string.id_tap_a_card)).performScrollTo().performClick()
        // Lets the tap on the card option take effect before the card read is published.
        compose.waitForIdle()
        g.cards.publish(CardInput.Rfid("0A0B0C0E", "nfc"))
        node(text(R.string.id_have_card))
        compose.onNodeWithText(text(R.string.name)).performTextReplacement("Nisha")
        compose.onNodeWithText(text(R.string.customer_email_required)).performTextReplacement("nisha@example.com")
        compose.onNodeWithText(text(R.string.save_customer)).performScrollTo().performClick()
        // The QR screen shows the linked uid. The stub holds the customer with a photo url and an
        // active card.
        node(text(R.string.rfid_linked, "0A0B0C0E"))
        val c = s.customers.values.single { it.name == "Nisha" }
        assertTrue(c.photoUrl.isNotEmpty())
        assertTrue(s.cardsOf(c.id).any { it.uid == "0A0B0C0E" && it.status == "active" })
    }

    @Test fun unknownCardVoiceRegistrationCreatesTheCustomerFromTheSpokenAnswers() {
        // The shop's manual_entry_otp feature is switched off on the stub before sign-in.
        s.shops.getValue(shop).features["manual_entry_otp"] = false
        signIn()
        g.prefs.voiceOn = false
        g.configureVoice()
        // Each listen call removes the next answer in turn and returns it with confidence 1.
        val answers = ArrayDeque(listOf("Mohan", "9876501234", "haan"))
        VoiceTestHooks.listen = { ListenResult.ok(listOf(VoiceFlow.Heard(answers.removeFirst(), 1f))) }
        var created: String? = null
        compose.setContent { NewCustomerScreen(g, "0A0B0C0F", {}, {}, voice = true, onCreatedByVoice = { created = it }) }
        // Voice registration gets 15 seconds; the stub's customer then has the spoken mobile and
        // the card's uid.
        compose.waitUntil(15_000) { created != null }
        val c = s.customers.values.single { it.name == "Mohan" }
        assertEquals("9876501234", c.mobile)
        assertTrue(s.cardsOf(c.id).any { it.uid == "0A0B0C0F" })
    }
}
