/*
 * Robolectric Compose tests for the screens an owner uses: the menu, reports, reminders, top dues,
 * disputes, inbox, staff, devices, settings, the Bluetooth reader, QR scanning and shop features.
 * Before each test, the host rule adds a "Kirana" shop for the owner's number to the stub. Most
 * tests seed the stub, sign in through the Api so the first restore pulls that data, then render a
 * single screen. They check the UI and also the stub's own records, which show what the app sent.
 */
package tech.jaldaza.smartkhata.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.input.BtState
import tech.jaldaza.smartkhata.net.DeviceIn
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore
import tech.jaldaza.smartkhata.ui.screens.DevicesScreen
import tech.jaldaza.smartkhata.ui.screens.DisputesScreen
import tech.jaldaza.smartkhata.ui.screens.InboxScreen
import tech.jaldaza.smartkhata.ui.screens.OwnerMenuScreen
import tech.jaldaza.smartkhata.ui.screens.QrDecoder
import tech.jaldaza.smartkhata.ui.screens.ReaderStatusScreen
import tech.jaldaza.smartkhata.ui.screens.RemindersScreen
import tech.jaldaza.smartkhata.ui.screens.ReportsScreen
import tech.jaldaza.smartkhata.ui.screens.SettingsScreen
import tech.jaldaza.smartkhata.ui.screens.ShopFeatureSettings
import tech.jaldaza.smartkhata.ui.screens.StaffScreen
import tech.jaldaza.smartkhata.ui.screens.TopDuesScreen
import tech.jaldaza.smartkhata.ui.screens.scanFrame

/** The owner screens on the app's Graph against the backend stand-in over loopback. */
@RunWith(RobolectricTestRunner::class)
class OwnerScreensTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val g get() = app.graph
    /**
     * s and shop are set in the host rule's before, so they are ready before any test body runs.
     */
    private lateinit var s: BackendStub
    private lateinit var shop: String
    private val mobile = "9876543210"

    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            FakeKeyStore.install()
            s = BackendStub().start()
            System.setProperty("backend.url", s.url)
            // addShop returns the shop id that the tests use to seed customers, entries and
            // members.
            shop = s.addShop("Kirana", mobile)
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        override fun after() { s.stop(); System.clearProperty("backend.url") }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Formats a string resource with args, the same way the screens do, so labels match exactly.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun tap(label: String) = rule.onNodeWithText(label).performClick()
    /**
     * Waits up to 10 seconds until some node shows the label.
     */
    private fun shown(label: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    /** Signs the owner in through the Api and waits for the first restore to finish. */
    private fun signIn() = runBlocking {
        // otp makes the stub issue a code, and verify returns a session for this device, which
        // afterLogin takes in.
        g.client.call { otp(OtpIn(mobile)) }
        g.repo.afterLogin(g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) })
        // The wait ends once the stub has logged a GET of the shop profile.
        rule.waitUntil(10_000) { s.calls.any { it.startsWith("GET /api/v1/shop/profile") } }
    }

    @Test fun ownerMenuOpensTheRouteOfARow() {
        var opened: String? = null
        rule.setContent { SkTheme { OwnerMenuScreen(g, {}) { opened = it } } }
        // Tapping the Reports row hands Routes.REPORTS to the route callback.
        tap(text(R.string.reports))
        assertEquals(Routes.REPORTS, opened)
    }

    @Test fun reportsShowTheTotalsOfEntriesMadeThroughRepo() {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        runBlocking {
            // Entries go through repo, keyed by the local clientUuid of the customer that the
            // restore brought down.
            val k = g.db.customers().byServerId(c)!!.clientUuid
            g.repo.addEntry(k, "UDHAR", 500, "", null, null, null, null)
            g.repo.addEntry(k, "JAMA", 200, "", null, null, null, null)
        }
        rule.setContent { SkTheme { ReportsScreen(g) {} } }
        // Udhar 500 and jama 200 fill the summary line with 500, 200, 2 and 1, and their
        // difference shows as ₹300.
        shown(text(R.string.udhar) + " ₹500")
        shown(text(R.string.daily_summary_line, 500, 200, 2, 1))
        shown("₹300")
    }

    @Test fun remindersListTheCustomersDueAndSendOnWhatsApp() {
        // Asha: 400 udhar 40 days ago, 100 paid 20 days ago. Bina: 200 udhar 30 days ago. Chetan
        // still owes 100 but paid a day ago. The screen lists Asha and Bina and leaves Chetan out.
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val asha = s.addCustomer(shop, "Asha", "9111111111")
        s.addEntry(shop, asha, "UDHAR", 400, now - 40 * day)
        s.addEntry(shop, asha, "JAMA", 100, now - 20 * day)
        s.addEntry(shop, s.addCustomer(shop, "Bina", "9222222222"), "UDHAR", 200, now - 30 * day)
        val paid = s.addCustomer(shop, "Chetan")
        s.addEntry(shop, paid, "UDHAR", 200, now - 30 * day)
        s.addEntry(shop, paid, "JAMA", 100, now - day)
        signIn()
        rule.setContent { SkTheme { RemindersScreen(g) {} } }
        shown("Asha")
        rule.onNodeWithText("Bina").assertExists()
        rule.onNodeWithText("Chetan").assertDoesNotExist()
        // The longest unpaid comes first.
        rule.onAllNodesWithText(text(R.string.send_whatsapp))[0].performClick()
        // The click starts an activity whose data is a wa.me link to 91 plus Bina's mobile, with a
        // text that names her.
        val sent = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(sent, sent.startsWith("https://wa.me/919222222222?text=") && sent.contains("Bina"))
    }

    @Test fun topDuesSortByBalanceAndByAgeAndOpenACustomer() {
        val asha = s.addCustomer(shop, "Asha")
        // Asha owes 900 from now and Bina 300 from 40 days back, so Asha leads by balance and Bina
        // leads by age.
        s.addEntry(shop, asha, "UDHAR", 900)
        val bina = s.addCustomer(shop, "Bina")
        s.addEntry(shop, bina, "UDHAR", 300, System.currentTimeMillis() - 40 * 86_400_000L)
        signIn()
        // Waits until the restore has stored Bina locally, because the opened key is compared with
        // her local clientUuid.
        rule.waitUntil(10_000) { runBlocking { g.db.customers().byServerId(bina) } != null }
        var opened: String? = null
        rule.setContent { SkTheme { TopDuesScreen(g, {}) { opened = it } } }
        // Compares the top edges in root coordinates of the nodes showing a and b.
        fun above(a: String, b: String) = rule.onNodeWithText(a).fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText(b).fetchSemanticsNode().boundsInRoot.top
        shown("Bina")
        assertTrue(above("Asha", "Bina"))
        tap(text(R.string.sort_oldest))
        rule.waitUntil(10_000) { above("Bina", "Asha") }
        tap("Bina")
        rule.waitUntil(10_000) { opened != null }
        assertEquals(runBlocking { g.db.customers().byServerId(bina)!!.clientUuid }, opened)
    }

    @Test fun aDisputeIsResolvedWithItsNote() {
        val ramesh = s.addCustomer(shop, "Ramesh")
        // Ramesh's dispute is added first and must stay open; only Sita's is resolved.
        val open = s.addDispute(shop, ramesh, s.addEntry(shop, ramesh, "UDHAR", 250), "Not mine")
        val sita = s.addCustomer(shop, "Sita")
        val d = s.addDispute(shop, sita, s.addEntry(shop, sita, "UDHAR", 120), "Wrong amount")
        signIn()
        rule.setContent { SkTheme { DisputesScreen(g) {} } }
        shown("“Wrong amount”")
        // Newest first: Sita's dispute is the first one.
        rule.onAllNodesWithText(text(R.string.resolve))[0].performClick()
        rule.onNodeWithText(text(R.string.resolve_hint)).performTextInput("Amount corrected")
        tap(text(R.string.dispute_mark_resolved))
        shown("Amount corrected")
        // The stub's record is polled for up to 10 seconds until it shows resolved.
        rule.waitUntil(10_000) { s.disputes.getValue(d).status == "resolved" }
        assertEquals("resolved" to "Amount corrected", s.disputes.getValue(d).let { it.status to it.resolutionNote })
        assertEquals("open", s.disputes.getValue(open).status)
    }

    @Test fun anInboxItemIsMarkedRead() {
        s.addNotification(shop, "Backup done")
        val n = s.addNotification(shop, "New staff joined", "Mohan")
        signIn()
        rule.setContent { SkTheme { InboxScreen(g) {} } }
        shown("Backup done")
        tap("New staff joined")
        // Tapping one item marks only that one as read, so exactly one stored note is read.
        rule.waitUntil(10_000) { s.notes.getValue(n).read }
        assertEquals(1, s.notes.values.count { it.read })
    }

    @Test fun staffAddedLimitedAndRemoved() {
        // Sohan is already a member before sign-in; Mohan is added through the screen.
        s.addMember(shop, "9000000002", "Sohan")
        signIn()
        rule.setContent { SkTheme { StaffScreen(g) {} } }
        shown("Sohan")
        tap(text(R.string.add_staff))
        rule.onNodeWithText(text(R.string.staff_name)).performTextInput("Mohan")
        rule.onNodeWithText(text(R.string.mobile_number)).performTextInput("9000000001")
        tap(text(R.string.save))
        shown("Mohan")
        // Waits until more than one node carries the daily-limit label, so index 1 below exists.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text(R.string.staff_daily_limit)).fetchSemanticsNodes().size > 1 }
        val mohan = s.users.getValue("9000000001").id
        fun member() = s.members.firstOrNull { it.userId == mohan }
        rule.onAllNodesWithText(text(R.string.staff_daily_limit))[1].performScrollTo().performClick()
        // After the click, the last node with that label takes the 500, and saving makes the
        // stub's member show a daily limit of 500.
        rule.onAllNodesWithText(text(R.string.staff_daily_limit)).onLast().performTextInput("500")
        tap(text(R.string.save))
        rule.waitUntil(10_000) { member()?.dailyLimit == 500L }
        shown(text(R.string.limit_value, 500))
        // After Mohan's remove, he has no member record, and exactly one staff member is left on
        // the stub.
        rule.onAllNodesWithText(text(R.string.remove))[1].performScrollTo().performClick()
        rule.waitUntil(10_000) { member() == null }
        assertEquals(1, s.members.count { it.role == "staff" })
    }

    @Test fun anotherDeviceIsLoggedOut() {
        signIn()
        runBlocking {
            // A second verify opens a session for "other-phone" named "Counter phone". The screen
            // shows a single log-out button, which ends that session and keeps this phone's.
            g.client.call { otp(OtpIn(mobile)) }
            g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, DeviceIn("other-phone", "Counter phone"))) }
        }
        rule.setContent { SkTheme { DevicesScreen(g) {} } }
        shown("Counter phone")
        rule.onNodeWithText(text(R.string.this_phone)).assertExists()
        tap(text(R.string.log_out))
        rule.waitUntil(10_000) { s.sessions.none { it.deviceId == "other-phone" } }
        assertTrue(s.sessions.any { it.deviceId == g.prefs.deviceId })
    }

    @Test fun settingsChangeTheVoiceLanguageAndLogOutOnlyPastThePendingWarning() {
        signIn()
        // The customer is added after sign-in, so syncNow pulls it down before the stub goes
        // offline.
        val c = s.addCustomer(shop, "Ramesh")
        runBlocking { g.sync.syncNow() }
        // The entry added while the stub is offline is what the logout below meets as pending.
        s.offline = true
        runBlocking { g.repo.addEntry(g.db.customers().byServerId(c)!!.clientUuid, "UDHAR", 100, "", null, null, null, null) }
        rule.setContent { SkTheme { SettingsScreen(g, {}, {}) } }
        // The second "English" chip is the voice language's.
        rule.onAllNodesWithText("English")[1].performScrollTo().performClick()
        assertEquals("en", g.prefs.voiceLanguage)
        // The first confirmation only shows the pending warning and keeps the user logged in; the
        // second one logs out.
        rule.onNodeWithText(text(R.string.log_out)).performScrollTo().performClick()
        rule.onAllNodesWithText(text(R.string.log_out)).onLast().performClick()
        shown(text(R.string.logout_pending_warning))
        assertTrue(g.prefs.loggedIn)
        rule.onAllNodesWithText(text(R.string.log_out)).onLast().performClick()
        rule.waitUntil(10_000) { !g.prefs.loggedIn }
    }

    @Test fun readerScreenConnectsToAPairedReaderAndShowsTheLastCard() {
        // The adapter's shadow reports one bonded device named "SK Reader". Tapping it connects
        // and saves its address in prefs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
        (shadowOf(dev) as ShadowBluetoothDevice).setName("SK Reader")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        rule.setContent { SkTheme { ReaderStatusScreen(g) {} } }
        tap("SK Reader")
        rule.waitUntil(10_000) { g.cards.btState.value == BtState.CONNECTED }
        assertEquals("00:11:22:33:44:55", g.prefs.btReaderAddress)
        // The UUID is the standard Serial Port Profile one. The test writes a line UID:04A1B2C3
        // into the socket's input stream, and the screen shows that uid as read by the Bluetooth
        // reader.
        val socket = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.apply { write("UID:04A1B2C3\n".toByteArray()); flush() }
        shown("04A1B2C3")
        rule.onNodeWithText(text(R.string.read_by, text(R.string.bt_reader))).assertExists()
        // Stops the Bluetooth connection that the tap started, so it does not outlive the test.
        g.bluetooth.stop()
    }

    @Test fun scanPublishesADecodedCardPayloadAsAQrRead() {
        // The stub gives the new customer a card that carries a qr payload; it is encoded as a
        // 240×240 QR matrix.
        val qr = s.cardsOf(s.addCustomer(shop, "Sita")).first().qr
        val m = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 240, 240)
        // Set modules become 0 and the others -1 (0xFF) in a single luma plane, one byte per
        // pixel.
        val luma = ByteArray(240 * 240) { i -> if (m[i % 240, i / 240]) 0 else -1 }
        // These dynamic proxies answer only buffer, strides, planes, size and close; every other
        // method returns null.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, f, _ ->
            when (f.name) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> 240; "getPixelStride" -> 1; else -> null }
        } as ImageProxy.PlaneProxy
        var closed = false
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, f, _ ->
            when (f.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> 240; "close" -> { closed = true; null }; else -> null }
        } as ImageProxy
        scanFrame(g, QrDecoder(), frame)
        // scanFrame closes the frame and publishes the decoded payload as a Qr read. With no
        // collector, that read waits as pending.
        assertTrue(closed)
        assertEquals(CardInput.Qr(qr), g.cards.takePending())
    }

    @Test fun shopFeatureSettingsAreSavedAndReadBack() {
        signIn()
        // The scrolling Column lets performScrollTo reach the Save button.
        rule.setContent { SkTheme { Column(Modifier.verticalScroll(rememberScrollState())) { ShopFeatureSettings(g) } } }
        rule.onNodeWithText(text(R.string.upi_id)).performTextInput("kirana@upi")
        tap(text(R.string.limit_warn))
        rule.onNodeWithText(text(R.string.save)).performScrollTo().performClick()
        shown(text(R.string.profile_saved))
        assertEquals("kirana@upi", g.prefs.upiId)
        assertEquals("warn", g.prefs.creditLimitMode)
        // The save reaches both the local prefs and the stub's shop record.
        assertEquals("kirana@upi", s.shops.getValue(shop).upiId)
    }
}
