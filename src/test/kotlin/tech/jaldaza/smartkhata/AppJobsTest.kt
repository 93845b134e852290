/*
 * Runs the app's Application, its graph, the card-scan service, the boot receiver and the sync
 * worker under Robolectric against a BackendStub served over loopback. Each test starts a new
 * stub, points the backend.url property at it and creates one shop. Most tests then sign in
 * through the same OTP and verify calls the app makes. Checks that depend on background work poll
 * with until, which keeps draining the main looper so posted work can run. tearDown stops the live
 * socket, closes the database and then stops the stub.
 */
package tech.jaldaza.smartkhata

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import tech.jaldaza.smartkhata.input.BtState
import tech.jaldaza.smartkhata.net.CatalogDto
import tech.jaldaza.smartkhata.net.FaceRow
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.service.BootReceiver
import tech.jaldaza.smartkhata.service.CardScanService
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore
import tech.jaldaza.smartkhata.sync.LiveSocket
import tech.jaldaza.smartkhata.sync.SyncWorker

/** App, Graph, the services and the sync worker under the host, against the backend stand-in over loopback. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private lateinit var s: BackendStub
    private lateinit var app: App
    private lateinit var g: Graph
    private lateinit var shop: String
    /**
     * The owner mobile the shop is created with, and the number signIn asks the stub's code for.
     */
    private val mobile = "9876543210"

    @Before fun setUp() {
        FakeKeyStore.install()
        s = BackendStub().start()
        System.setProperty("backend.url", s.url)
        shop = s.addShop("Shop", mobile)
        app = ApplicationProvider.getApplicationContext()
        g = app.graph
    }

    @After fun tearDown() {
        g.live.stop()
        g.db.close()
        s.stop()
        System.clearProperty("backend.url")
    }

    /**
     * Polls f every 50 ms and idles the main looper before each pause; withTimeout throws if f is
     * still false after 15 s.
     */
    private suspend fun until(f: suspend () -> Boolean) =
        withTimeout(15_000) { while (!f()) { shadowOf(Looper.getMainLooper()).idle(); delay(50) } }

    private suspend fun signIn() {
        g.client.call { otp(OtpIn(mobile)) }
        // Uses the code the stub last recorded for this mobile and hands the verify result to
        // afterLogin; the wait below ends once the stub logs a profile request.
        g.repo.afterLogin(g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) })
        until { s.calls.any { it.startsWith("GET /api/v1/shop/profile") } }
    }

    /**
     * True when any posted notification has exactly this title in its extras.
     */
    private fun notified(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test fun graphComesUpFromAppAndASyncRefreshesCatalogPhrasesAndFacesThatLogoutWipes() = runBlocking {
        assertSame(g, app.graph)
        signIn()
        // These rows are seeded on the stub after sign-in, so only syncNow can bring them down;
        // the face row holds one embedding of 80 values.
        s.shops.getValue(shop).catalog += CatalogDto(id = "rice-1", name = "Rice", updatedAtMs = System.currentTimeMillis())
        s.teachPhrase(shop, "kitna baaki", "balance")
        s.shops.getValue(shop).faces["k1"] = FaceRow("k1", "Sita", listOf(List(80) { 0.1 }), System.currentTimeMillis())
        assertTrue(g.sync.syncNow())
        assertTrue(g.catalog.items.value.any { it.name == "Rice" })
        assertTrue(g.taughtPhrases.cached().any { it.spoken == "kitna baaki" })
        assertEquals(setOf("k1"), g.faces.linkedKeys())
        // Logout must also drop the linked face keys, as the next line checks.
        assertTrue(g.repo.logout(false))
        assertTrue(g.faces.linkedKeys().isEmpty())
    }

    @Test fun liveSocketStartedAtProcessStartAppliesPushedChangesAndSpeaksOwnAnnouncementOnce() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        // Calling onStart directly stands in for the process coming to the foreground, which is
        // where the live socket is started.
        app.onStart(ProcessLifecycleOwner.get())
        until { g.live.state.value == LiveSocket.State.CONNECTED }
        // An entry made under another device id can reach the local database only through the
        // pushed event.
        val other = s.txs.getValue(s.addEntry(shop, c, "UDHAR", 40, device = "other-phone")).uuid
        until { g.db.entries().get(other) != null }
        g.repo.addEntry(g.db.customers().byServerId(c)!!.clientUuid, "JAMA", 10, "", null, null, null, null)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        until { tts.spokenTextList.isNotEmpty() }
        // Replaying the last transaction.created event the stub sent must not be spoken again, so
        // the count stays at 1.
        g.live.handle(s.sent.last { "transaction.created" in it })   // the same event again
        assertEquals(1, tts.spokenTextList.size)
        s.broadcast(shop, "notification")
        s.setFeature(shop, "top_dues", false)
        s.broadcast(shop, "daily.summary", buildJsonObject { putJsonObject("summary") { put("udhar", 40); put("jama", 10) } })
        // Each of the three pushes must land: inboxPing counts the notification, top_dues turns
        // off, and the daily summary posts a notification with its title string.
        until { g.inboxPing.value == 1 && !g.prefs.feature("top_dues") && notified(app.getString(R.string.daily_summary_title)) }
    }

    @Test fun processStartAfterMoreThanAnHourInTheBackgroundLocksAnOwnerWithAPin() = runBlocking {
        signIn()
        g.prefs.setPin("2580")
        val owner = ProcessLifecycleOwner.get()
        app.onStop(owner)
        app.onStart(owner)
        assertFalse(g.appLocked.value)
        app.onStop(owner)
        // Stop and start back to back leave the app unlocked; moving backgroundAtMs back by
        // 3,600,001 ms puts it one millisecond past an hour, so the next onStart locks.
        g.prefs.backgroundAtMs -= 3_600_001
        app.onStart(owner)
        assertTrue(g.appLocked.value)
    }

    @Test fun cardScanServiceGoesForegroundReadsTheBluetoothReaderAndNotifiesTheTap() = runBlocking<Unit> {
        s.addCustomer(shop, "Sita", cardUid = "04A1B2C3")
        signIn()
        g.prefs.bgScanOn = true
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val reader = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        g.prefs.btReaderAddress = reader.address
        val svc = Robolectric.buildService(CardScanService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
        until { g.cards.btState.value == BtState.CONNECTED }
        // The standard Serial Port Profile UUID; the bytes fed into this socket are read by the
        // service as the line UID:04A1B2C3.
        val socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.write("UID:04A1B2C3\n".toByteArray())
        // The tap is reported as a notification titled with the card's customer.
        until { notified("Sita") }
        svc.destroy()
    }

    @Test fun bootStartsTheCardScanServiceOnlyWhenEnabled() {
        g.prefs.saveTokens("access", "refresh")
        g.prefs.saveFeatures(mapOf("bg_card_scan" to true))
        // Tokens and the bg_card_scan feature are saved, but bgScanOn is still false, so boot
        // starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        g.prefs.bgScanOn = true
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With bgScanOn set, boot starts CardScanService and the NfcLaunch component is enabled.
        assertEquals(CardScanService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, NfcLaunch::class.java)))
    }

    @Test fun syncWorkerRunPushesPendingRows() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        // The entry is added while the stub is offline, so it stays pending; the worker then
        // pushes it, and the stub's balance becomes 60.
        s.offline = true
        g.repo.addEntry(g.db.customers().byServerId(c)!!.clientUuid, "UDHAR", 60, "", null, null, null, null)
        s.offline = false
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
        assertEquals(60L, s.balance(c))
    }
}
