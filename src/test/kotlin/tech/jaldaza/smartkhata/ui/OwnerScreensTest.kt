package tech.jaldaza.smartkhata.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import tech.jaldaza.smartkhata.App
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.input.BtState
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore
import tech.jaldaza.smartkhata.ui.screens.OwnerMenuScreen
import tech.jaldaza.smartkhata.ui.screens.QrDecoder
import tech.jaldaza.smartkhata.ui.screens.ReaderStatusScreen
import tech.jaldaza.smartkhata.ui.screens.SettingsScreen
import tech.jaldaza.smartkhata.ui.screens.ShopFeatureSettings
import tech.jaldaza.smartkhata.ui.screens.scanFrame

/** The owner screens on the app's Graph against the backend stand-in over loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OwnerScreensTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val g get() = app.graph
    private lateinit var s: BackendStub
    private lateinit var shop: String
    private val mobile = "9876543210"

    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            FakeKeyStore.install()
            s = BackendStub().start()
            System.setProperty("backend.url", s.url)
            shop = s.addShop("Kirana", mobile)
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        override fun after() { s.stop(); System.clearProperty("backend.url") }
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun tap(label: String) = rule.onNodeWithText(label).performClick()
    private fun shown(label: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }

    /** Signs the owner in through the Api and waits for the first restore to finish. */
    private fun signIn() = runBlocking {
        g.client.call { otp(OtpIn(mobile)) }
        g.repo.afterLogin(g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) })
        rule.waitUntil(10_000) { s.calls.any { it.startsWith("GET /api/v1/shop/profile") } }
    }

    @Test fun ownerMenuOpensTheRouteOfARow() {
        var opened: String? = null
        rule.setContent { SkTheme { OwnerMenuScreen(g, {}) { opened = it } } }
        tap(text(R.string.reports))
        assertEquals(Routes.REPORTS, opened)
    }

    @Test fun settingsChangeTheVoiceLanguageAndLogOutOnlyPastThePendingWarning() {
        signIn()
        val c = s.addCustomer(shop, "Ramesh")
        runBlocking { g.sync.syncNow() }
        s.offline = true
        runBlocking { g.repo.addEntry(g.db.customers().byServerId(c)!!.clientUuid, "UDHAR", 100, "", null, null, null, null) }
        rule.setContent { SkTheme { SettingsScreen(g, {}, {}) } }
        // The second "English" chip is the voice language's.
        rule.onAllNodesWithText("English")[1].performScrollTo().performClick()
        assertEquals("en", g.prefs.voiceLanguage)
        rule.onNodeWithText(text(R.string.log_out)).performScrollTo().performClick()
        rule.onAllNodesWithText(text(R.string.log_out)).onLast().performClick()
        shown(text(R.string.logout_pending_warning))
        assertTrue(g.prefs.loggedIn)
        rule.onAllNodesWithText(text(R.string.log_out)).onLast().performClick()
        rule.waitUntil(10_000) { !g.prefs.loggedIn }
    }

    @Test fun readerScreenConnectsToAPairedReaderAndShowsTheLastCard() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55")
        (shadowOf(dev) as ShadowBluetoothDevice).setName("SK Reader")
        shadowOf(adapter).setBondedDevices(setOf(dev))
        rule.setContent { SkTheme { ReaderStatusScreen(g) {} } }
        tap("SK Reader")
        rule.waitUntil(10_000) { g.cards.btState.value == BtState.CONNECTED }
        assertEquals("00:11:22:33:44:55", g.prefs.btReaderAddress)
        val socket = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.apply { write("UID:04A1B2C3\n".toByteArray()); flush() }
        shown("04A1B2C3")
        rule.onNodeWithText(text(R.string.read_by, text(R.string.bt_reader))).assertExists()
        g.bluetooth.stop()
    }

    @Test fun scanPublishesADecodedCardPayloadAsAQrRead() {
        val qr = s.cardsOf(s.addCustomer(shop, "Sita")).first().qr
        val m = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 240, 240)
        val luma = ByteArray(240 * 240) { i -> if (m[i % 240, i / 240]) 0 else -1 }
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, f, _ ->
            when (f.name) { "getBuffer" -> ByteBuffer.wrap(luma); "getRowStride" -> 240; "getPixelStride" -> 1; else -> null }
        } as ImageProxy.PlaneProxy
        var closed = false
        val frame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, f, _ ->
            when (f.name) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> 240; "close" -> { closed = true; null }; else -> null }
        } as ImageProxy
        scanFrame(g, QrDecoder(), frame)
        assertTrue(closed)
        assertEquals(CardInput.Qr(qr), g.cards.takePending())
    }

    @Test fun shopFeatureSettingsAreSavedAndReadBack() {
        signIn()
        rule.setContent { SkTheme { ShopFeatureSettings(g) } }
        rule.onNodeWithText(text(R.string.upi_id)).performTextInput("kirana@upi")
        tap(text(R.string.limit_warn))
        tap(text(R.string.save))
        shown(text(R.string.profile_saved))
        assertEquals("kirana@upi", g.prefs.upiId)
        assertEquals("warn", g.prefs.creditLimitMode)
        assertEquals("kirana@upi", s.shops.getValue(shop).upiId)
    }
}
