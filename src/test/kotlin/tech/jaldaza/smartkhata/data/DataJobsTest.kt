/*
 * Runs the data layer end to end against a local backend stub. It covers sign-in and restore,
 * offline entries, undo, card resolution, shop profile, catalog sync, logout and rejected rows.
 * Each test starts the stub, publishes its URL, then builds a fresh Graph. Entry syncState reads 0
 * while the entry is only local, 1 once the server has taken it, and 2 when the server rejected
 * it.
 */
package tech.jaldaza.smartkhata.data

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.net.CatalogDto
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.ReasonIn
import tech.jaldaza.smartkhata.net.VerifyIn
import tech.jaldaza.smartkhata.stub.BackendStub
import tech.jaldaza.smartkhata.stub.FakeKeyStore

/** The data jobs over loopback against the backend stand-in, with the classes joined as Graph joins them. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private lateinit var s: BackendStub
    private lateinit var g: Graph
    private lateinit var shop: String
    private val mobile = "9876543210"

    @Before fun setUp() {
        FakeKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        s = BackendStub().start()
        // The stub's address is published before Graph is built and is cleared in tearDown.
        System.setProperty("backend.url", s.url)
        shop = s.addShop("Shop", mobile)
        g = Graph(app)
    }

    @After fun tearDown() {
        g.db.close()
        s.stop()
        System.clearProperty("backend.url")
    }

    /**
     * Polls every 50 ms and throws a timeout cancellation if the condition is still false after 15
     * seconds.
     */
    private suspend fun until(f: suspend () -> Boolean) = withTimeout(15_000) { while (!f()) delay(50) }

    private suspend fun signIn() {
        g.client.call { otp(OtpIn(mobile)) }
        // The code comes from what the stub recorded for this mobile.
        val out = g.client.call { verify(VerifyIn(mobile, s.lastCode(mobile)!!, g.repo.deviceIn())) }
        g.repo.afterLogin(out)
        // The restore runs in the background; the shop refresh is its step after the pull.
        until { s.calls.any { it.startsWith("GET /api/v1/shop/profile") } }
    }

    /**
     * Maps a server customer id to the local clientUuid, and fails if that customer has not been
     * pulled yet.
     */
    private suspend fun key(serverId: String) = g.db.customers().byServerId(serverId)!!.clientUuid

    @Test fun signInRestoresTheShopsCustomersAndEntries() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        s.addEntry(shop, c, "UDHAR", 500)
        signIn()
        assertTrue(g.prefs.loggedIn)
        val row = g.db.customers().byServerId(c)!!
        // The local row takes its balance from the single UDHAR entry of 500.
        assertEquals(500L, row.serverBalance)
        assertEquals(1, g.db.entries().recent(row.clientUuid).size)
    }

    @Test fun entrySavedOfflineStaysPendingThenPushesAndTakesTheServerBalance() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        s.addEntry(shop, c, "UDHAR", 300)
        signIn()
        s.offline = true
        // With the stub offline, the entry is kept locally, and the balance is worked out on the
        // device: 300 minus 100 is 200.
        val saved = g.repo.addEntry(key(c), "JAMA", 100, "", null, null, null, null)
        assertFalse(saved.confirmedByServer)
        assertEquals(200L, saved.newBalance)
        assertEquals(0, g.db.entries().get(saved.uuid)!!.syncState)
        s.offline = false
        assertTrue(g.sync.syncNow())
        assertEquals(1, g.db.entries().get(saved.uuid)!!.syncState)
        assertEquals(200L, s.balance(c))
        // Server and local balances agree after the push.
        assertEquals(200L, g.db.customers().byServerId(c)!!.serverBalance)
    }

    @Test fun undoReversesASyncedEntry() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        val saved = g.repo.addEntry(key(c), "UDHAR", 250, "", null, null, null, null)
        assertTrue(saved.confirmedByServer)
        // Undo of a server-confirmed entry also reverses it on the server, bringing both balances
        // back to 0.
        assertTrue(g.repo.undo(saved.uuid))
        assertEquals(0L, s.balance(c))
        assertEquals(0L, g.db.customers().byServerId(c)!!.serverBalance)
    }

    @Test fun cardResolvesRemotelyThenLocallyAndBlockedAndUnknownCardsGiveTheirResults() = runBlocking {
        signIn()
        val c = s.addCustomer(shop, "Sita", cardUid = "04A1B2C3")
        val uid = s.cardsOf(c).first { it.uid != null }.uid!!
        // The first resolve asks the server's card lookup.
        val first = g.repo.resolve(CardInput.Rfid(uid, "nfc"))
        assertTrue(first is CardResult.Found)
        val lookups = s.calls.count { it.contains("cards/lookup") }
        assertEquals(first, g.repo.resolve(CardInput.Rfid(uid, "nfc")))
        // The repeat gives the same result without another lookup call, so it was answered from
        // local data.
        assertEquals(lookups, s.calls.count { it.contains("cards/lookup") })
        val blocked = g.client.call { blockCard((first as CardResult.Found).cardId!!, ReasonIn("lost")) }
        // The block goes through the API directly, so the returned card is applied to the local
        // store before resolving again.
        g.sync.applyCard(blocked.card)
        assertEquals(CardResult.Blocked, g.repo.resolve(CardInput.Rfid(uid, "nfc")))
        // A uid with no card comes back as Unknown carrying that uid.
        assertEquals(CardResult.Unknown("0BADCAFE"), g.repo.resolve(CardInput.Rfid("0BADCAFE", "nfc")))
    }

    @Test fun customerCreatedWithACardUidGetsItsCard() = runBlocking {
        signIn()
        val k = g.repo.createCustomer("Gita", "9123456780", 0, "0A0B0C0D", null, "")
        val row = g.db.customers().get(k)!!
        assertNotNull(row.serverId)
        // Creating the customer also issues an active card for the uid on the server and links it
        // locally.
        assertTrue(s.cardsOf(row.serverId!!).any { it.uid == "0A0B0C0D" && it.status == "active" })
        assertEquals(row.serverId, g.db.cards().byUid("0A0B0C0D")!!.customerServerId)
        // A customer's cards come in issue order.
        g.db.cards().upsert(CardEntity("c2", "x", null, "active", null, 2))
        g.db.cards().upsert(CardEntity("c1", "x", null, "active", null, 1))
        // The rows were written as seq 2 then 1, yet forCustomer returns them ordered by seq.
        assertEquals(listOf(1L, 2L), g.db.cards().forCustomer("x").first().map { it.seq })
    }

    @Test fun shopProfileSavesWithAPhoto() = runBlocking {
        signIn()
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val f = File(ctx.cacheDir, "shop.jpg")
        // A small real JPEG is written, so the upload has image bytes to send.
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        g.repo.saveShop("Main road", 12.5 to 77.5, f)
        assertEquals("Main road", g.prefs.shopAddress)
        // The coordinate pair is stored as one comma-joined string.
        assertEquals("12.5,77.5", g.prefs.shopLocation)
        assertTrue(g.prefs.shopPhotoUrl.isNotEmpty())
        assertTrue(Photos.cached(ctx, g.repo.remoteUrl(g.prefs.shopPhotoUrl)).exists())
    }

    @Test fun catalogSyncsBothWays() = runBlocking {
        signIn()
        g.catalog.upsert(CatalogDto(name = "Sugar", unit = "kg", pricePaise = 4500))
        g.catalog.sync()
        // The server assigns an id to the locally added item.
        assertTrue(s.shops.getValue(shop).catalog.any { it.name == "Sugar" && it.id.isNotEmpty() })
        // This server-side item is stamped ahead of now, and the next sync pulls it down.
        s.shops.getValue(shop).catalog += CatalogDto(id = "rice-1", name = "Rice", updatedAtMs = System.currentTimeMillis() + 1000)
        g.catalog.sync()
        assertTrue(g.catalog.items.value.any { it.name == "Rice" })
        // A delete the server fails to take stays queued for the next sync.
        g.catalog.delete(g.catalog.items.value.first { it.name == "Rice" })
        // failNext makes the next matching call fail with a 500, so the delete stays queued.
        s.failNext("catalog/rice-1", 500, "DOWN")
        g.catalog.sync()
        assertFalse(s.shops.getValue(shop).catalog.first { it.id == "rice-1" }.isDeleted)
        g.catalog.sync()
        assertTrue(s.shops.getValue(shop).catalog.first { it.id == "rice-1" }.isDeleted)
    }

    @Test fun logoutRefusesWithPendingRowsAndWipesOtherwise() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        s.offline = true
        g.repo.addEntry(key(c), "UDHAR", 50, "", null, null, null, null)
        // A pending local entry makes logout refuse.
        assertFalse(g.repo.logout(false))
        s.offline = false
        assertTrue(g.repo.logout(false))
        assertFalse(g.prefs.loggedIn)
        assertTrue(g.db.customers().allActive().isEmpty())
        // The server holds 50, so the pending entry reached it before the wipe.
        assertEquals(50L, s.balance(c))
    }

    @Test fun rejectedRowIsMarkedAndRetried() = runBlocking {
        val c = s.addCustomer(shop, "Ramesh")
        signIn()
        s.customers.getValue(c).isBlocked = true
        val saved = g.repo.addEntry(key(c), "UDHAR", 70, "", null, null, null, null)
        val row = g.db.entries().get(saved.uuid)!!
        // The server rejects the entry for the blocked customer, giving state 2 with its error
        // code kept.
        assertEquals(2, row.syncState)
        assertEquals("CUSTOMER_BLOCKED", row.error)
        s.customers.getValue(c).isBlocked = false
        // retryRejected returns how many rows it queued again, and the next sync pushes them.
        assertEquals(1, g.sync.retryRejected())
        assertTrue(g.sync.syncNow())
        assertEquals(1, g.db.entries().get(saved.uuid)!!.syncState)
        assertEquals(70L, s.balance(c))
    }
}
