/*
 * Repo holds the local database, preferences, API client and sync engine, and derives ledger
 * figures from local rows. The pending and rejected counts combine entry and customer flows, so
 * they emit a new sum whenever either table's count changes. A customer's shown balance is always
 * the server balance plus the unsynced entry delta. lastJamaInfo and voiceInfo read entries and
 * customers to build summaries, counting days in the Asia/Calcutta zone.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import tech.jaldaza.smartkhata.BuildConfig
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.CardQr
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.AuthOut
import tech.jaldaza.smartkhata.net.CustomerOne
import tech.jaldaza.smartkhata.net.CustomerPatch
import tech.jaldaza.smartkhata.net.DeviceIn
import tech.jaldaza.smartkhata.net.DueRow
import tech.jaldaza.smartkhata.net.TxResult
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.sync.SyncWorker

/** Thirty days, in milliseconds. */
const val WINDOW_MS = 30L * 24 * 3600 * 1000

/** Time allowed for a restore, in milliseconds. */
const val RESTORE_TIMEOUT_MS = 120_000L

/**
 * Offline-first repository backed by the local database.
 *
 * The data gateway: local-first writes + best-effort online path.
 *
 * Online mutation = call the server immediately and apply its reply to Room. On network
 * failure the local row is kept and the sync worker is kicked. API errors undo the local
 * write and are rethrown to the caller.
 */
class Repo(
    private val context: Context,
    val db: AppDb,
    val prefs: Prefs,
    val client: ApiClient,
    val sync: SyncEngine,
    private val scope: CoroutineScope
) {
    /** Hook run after core data has been restored. */
    private var afterCoreRestore: (suspend () -> Unit)? = null
    /** Hook run before logging out. */
    private var beforeLogout: (suspend () -> Unit)? = null
    // Called after local data is cleared on a shop switch.
    private var onWipe: (() -> Unit)? = null

    fun setAfterCoreRestore(f: suspend () -> Unit) { afterCoreRestore = f }
    fun setBeforeLogout(f: suspend () -> Unit) { beforeLogout = f }
    fun setOnWipe(f: () -> Unit) { onWipe = f }

    /** Unsynced entries plus unsynced customers. */
    val pendingCount: Flow<Int> =
        combine(db.entries().pendingCount(), db.customers().pendingCount()) { entries, customers -> entries + customers }

    /** Rejected entries plus rejected customers. */
    val rejectedCount: Flow<Int> =
        combine(db.entries().rejectedCount(), db.customers().rejectedCount()) { entries, customers -> entries + customers }

    /**
     * The lock is per Repo instance, so only calls through the same instance are serialised.
     */
    private val extrasLock = Mutex()
    // URLs whose background download is currently running
    private val fetching: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    private val afterLoginLock = Mutex()

    val api: Api
        get() = client.api

    /**
     * For example, a server balance of 500 with a pending delta of +200 displays 700.
     */
    fun displayBalance(c: CustomerEntity, pendingDelta: Long): Long = c.serverBalance + pendingDelta

    suspend fun lastJamaInfo(key: String): Pair<Long, Int>? {
        val e = db.entries().lastJama(key) ?: return null
        val tz = ZoneId.of("Asia/Calcutta")
        fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(tz).toLocalDate()
        // Days are counted between calendar dates, not 24-hour spans, so an entry at 23:50
        // yesterday counts as 1 day. coerceAtLeast(0) keeps a timestamp later than now from giving
        // a negative count.
        val days = ChronoUnit.DAYS.between(dayOf(e.createdAtMs), dayOf(System.currentTimeMillis())).toInt().coerceAtLeast(0)
        return e.amount to days
    }

    suspend fun voiceInfo(key: String): VoiceFlow.Info {
        val tz = ZoneId.of("Asia/Calcutta")
        val today = LocalDate.now(tz)
        // The start and end are midnights in the zone, with the end at the next midnight, giving
        // the range passed to totalsNow.
        val startMs = today.atStartOfDay(tz).toInstant().toEpochMilli()
        val endMs = today.plusDays(1).atStartOfDay(tz).toInstant().toEpochMilli()

        fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(tz).toLocalDate()
        val last = db.entries().lastEntry(key)?.let { e ->
            VoiceFlow.LastEntry(e.type, e.amount, e.note,
                ChronoUnit.DAYS.between(dayOf(e.createdAtMs), today).toInt().coerceAtLeast(0))
        }
        val customer = db.customers().get(key)
        // A missing customer counts as a server balance of 0, but its pending delta is still
        // added.
        val bal = (customer?.serverBalance ?: 0L) + db.entries().pendingDelta(key)
        val tot = db.entries().totalsNow(startMs, endMs)
        val customers = db.customers().allActive().map { it.clientUuid to it.name }
        // Totals come back null when there are no matching rows, so they default to 0.
        return VoiceFlow.Info(last, bal, tot?.udhar ?: 0L, tot?.jama ?: 0L, customers, key)
    }

    /*
     * Builds a Hindi spoken reply about a ledger key's entries, choosing the view from a spec string
     * such as "ago:2", "date:3-15", "day:5", "month", "week" or "jama", and listing entries otherwise.
     * Each entry's timestamp is turned into a date in one fixed zone before filtering, so day
     * boundaries follow that zone and not the device. Single-day views go through speakDay, which
     * reads notes via speakNote, and the finished line is copied into the info from voiceInfo.
     */
    // Voice history reply builder, which turns recent entries into a spoken summary,
    // plus its small helpers.

    /**
     * Every branch yields an empty string when nothing matches, so the returned info carries an
     * empty line rather than null.
     */
    suspend fun voiceHistory(key: String, spec: String): VoiceFlow.Info {
        val zone = ZoneId.of("Asia/Calcutta"); val today = LocalDate.now(zone)
        val rows = db.entries().recent(key)
        val line = when {
            spec.startsWith("ago:") -> {
                // A missing or non-numeric count falls back to one day; "ago:2" on 10 March
                // selects entries dated 8 March.
                val days = spec.removePrefix("ago:").toIntOrNull() ?: 1
                val d = today.minusDays(days.toLong())
                speakDay(rows.filter { dayOf(zone, it) == d }, d.dayOfMonth, d.monthValue)
            }
            spec.startsWith("date:") -> {
                // The spec is month then day, so "date:3-15" gives mo=3, day=15; an unparsable
                // part becomes 0, which matches no date.
                val parts = spec.removePrefix("date:").split("-")
                val mo = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val day = parts.getOrNull(1)?.toIntOrNull() ?: 0
                val sameDay = rows.filter { val d = dayOf(zone, it); d.monthValue == mo && d.dayOfMonth == day }
                // Only the latest year with entries on that month and day is spoken, so older
                // years on the same date are left out.
                val latestYear = sameDay.maxOfOrNull { dayOf(zone, it).year }
                val hit = if (latestYear == null) emptyList() else sameDay.filter { dayOf(zone, it).year == latestYear }
                speakDay(hit, day, mo)
            }
            spec.startsWith("day:") -> {
                // Matches that day of month in any month or year, and passes a null month so
                // speakDay names only the day.
                val day = spec.substringAfter(":").toIntOrNull() ?: 0
                val hit = rows.filter { dayOf(zone, it).dayOfMonth == day }
                speakDay(hit, day, null)
            }
            spec == "month" -> {
                val mine = rows.filter { val d = dayOf(zone, it); d.year == today.year && d.month == today.month }
                if (mine.isEmpty()) ""
                else {
                    val udhar = mine.filter { it.type == "UDHAR" }.sumOf { it.amount }
                    val jama = mine.filter { it.type == "JAMA" }.sumOf { it.amount }
                    "इस महीने उधार $udhar रुपये, जमा $jama रुपये।"
                }
            }
            spec == "week" -> {
                // Keeps entries dated on or after today minus seven, which is eight calendar days
                // counting today.
                val mine = rows.filter { !dayOf(zone, it).isBefore(today.minusDays(7)) }
                if (mine.isEmpty()) ""
                else {
                    val udhar = mine.filter { it.type == "UDHAR" }.sumOf { it.amount }
                    val jama = mine.filter { it.type == "JAMA" }.sumOf { it.amount }
                    "पिछले हफ्ते उधार $udhar रुपये, जमा $jama रुपये।"
                }
            }
            spec == "jama" -> {
                // The first four payments in the order rows holds them.
                val pays = rows.filter { it.type == "JAMA" }.take(4)
                if (pays.isEmpty()) ""
                else "जमा: " + pays.joinToString(", ") { "${dayOf(zone, it).dayOfMonth} तारीख ${it.amount} रुपये" }
            }
            else -> { // fallback: latest entries
                val last = rows.take(5)
                if (last.isEmpty()) ""
                else last.joinToString("। ") { "${dayOf(zone, it).dayOfMonth} तारीख ${kind(it)} ${it.amount} रुपये" }
            }
        }
        return voiceInfo(key).copy(line = line)
    }

    private fun dayOf(zone: java.time.ZoneId, e: EntryEntity) =
        java.time.Instant.ofEpochMilli(e.createdAtMs).atZone(zone).toLocalDate()

    private fun kind(e: EntryEntity) = if (e.type == "JAMA") "जमा" else "उधार"

    /**
     * A month outside 1..12 yields an empty string.
     */
    private fun monthHi(month: Int): String = listOf(
        "जनवरी", "फरवरी", "मार्च", "अप्रैल", "मई", "जून",
        "जुलाई", "अगस्त", "सितंबर", "अक्टूबर", "नवंबर", "दिसंबर"
    ).getOrElse(month - 1) { "" }

    /** A ledger note read as speech: rupee signs, "×" and "=" become words, units go Hindi, capped at 70 chars. */
    private fun speakNote(note: String): String {
        val s = note.trim().replace(";", "। ")
        // For "2 kg × ₹40 = ₹80" this match becomes " 40 रुपये, कुल 80 रुपये", and the kg step
        // below then gives "2 किलो 40 रुपये, कुल 80 रुपये".
        val grand = Regex("""(?i)\s*[x×]\s*₹\s*(\d+)\s*=\s*₹\s*(\d+)""")
            .replace(s) { " ${it.groupValues[1]} रुपये, कुल ${it.groupValues[2]} रुपये" }
        return grand.replace("₹", " रुपये ")
            .replace("=", " ").replace("×", " ")
            .replace(Regex("(?i)\\bpackets?\\b"), "पैकेट")
            .replace(Regex("(?i)\\bkg\\b"), "किलो")
            .replace(Regex("रुपये\\s+रुपये"), "रुपये")
            .replace(Regex("\\s+"), " ").trim().take(70)
    }

    private fun speakDay(hit: List<EntryEntity>, day: Int, month: Int?): String {
        if (hit.isEmpty()) return ""
        // The range check keeps monthHi from returning its empty fallback here.
        val what = if (month != null && month in 1..12) "$day ${monthHi(month)} को " else "$day तारीख को "
        val lines = hit.take(3).map { x ->
            val spoken = speakNote(x.note)
            if (spoken.isEmpty()) "${kind(x)} ${x.amount} रुपये" else spoken
        }
        // Only three entries are read; this phrase marks that more exist.
        val tail = if (hit.size > 3) "। और भी सामान था" else ""
        val out = what + lines.joinToString("। ") + tail
        // Cap long spoken history.
        return if (out.length > 180) out.take(160).trim() + "। और भी लिखा है।" else out
    }

    /*
     * Resolves a scanned QR or RFID card to a customer result by checking the local database first and
     * falling back to a server lookup. A local match counts only when the card is active and its
     * customer row exists. remoteLookup stores the returned customer and card through the sync engine,
     * then reads the customer back from the database. API and network failures become result variants
     * instead of propagating.
     */

    /**
     * Resolve a scanned card input. Local DB first; if not found locally,
     * fall back to the server (the card might be registered but not yet synced).
     */
    suspend fun resolve(input: CardInput): CardResult = when (input) {
        is CardInput.Qr -> {
            // A payload that cannot be parsed yields Unknown with no uid and makes no server call.
            val p = CardQr.parse(input.payload) ?: return CardResult.Unknown(null)
            // Reject payloads for a different shop
            if (prefs.shopId.isNotEmpty() && p.shopId.toString() != prefs.shopId) {
                CardResult.WrongShop
            } else {
                val local = db.cards().byId(p.cardId.toString())
                // Only trust the local record if the payload matches what we
                // stored; a spoofed payload with a valid UUID must not resolve.
                if (local != null && local.qrPayload == p.raw) {
                    // An inactive card is Blocked before its customer is read. An active card
                    // whose customer row is missing still goes to the server.
                    if (local.status != "active") CardResult.Blocked
                    else db.customers().byServerId(local.customerServerId)
                        ?.let { found(it, local.id) }
                        ?: remoteLookup(qr = input.payload)
                } else {
                    remoteLookup(qr = input.payload)
                }
            }
        }
        is CardInput.Rfid -> {
            val cardRow = db.cards().byUid(input.uid)
            if (cardRow != null && cardRow.status != "active") {
                CardResult.Blocked
            } else {
                // Unlike the QR branch, a known card whose customer row is missing is then checked
                // against pending card UIDs before asking the server.
                cardRow?.let { row ->
                    db.customers().byServerId(row.customerServerId)?.let { found(it, row.id) }
                } ?: run {
                    // The card may be assigned to a customer locally but not yet
                    // uploaded; match it against the pending card UIDs.
                    val pending = db.customers().allActive()
                        .firstOrNull { it.pendingCardUid == input.uid }
                    // No card id is passed because this match has no stored card row.
                    if (pending != null) found(pending)
                    else remoteLookup(uid = input.uid)
                }
            }
        }
    }

    /**
     * A blocked customer overrides any card match.
     */
    private fun found(c: CustomerEntity, cardId: String? = null): CardResult =
        if (c.isBlocked) CardResult.Blocked else CardResult.Found(c.clientUuid, cardId)

    /** Ask the server to resolve a card the local DB doesn't know. */
    private suspend fun remoteLookup(uid: String? = null, qr: String? = null): CardResult =
        try {
            val r = client.call {
                // When both arguments are given, the uid lookup wins. A null qr is sent as an
                // empty string.
                if (uid != null) lookupRemoteRequest(this, uid, null)
                else lookupRemoteRequest(this, null, qr.orEmpty())
            }
            // Cache the result so subsequent lookups resolve locally
            sync.applyCustomer(r.customer)
            sync.applyCard(r.card)
            // If the applied customer cannot be read back, the result is Unknown.
            db.customers().byServerId(r.customer.id)?.let { found(it, r.card.id) }
                ?: CardResult.Unknown(uid)
        } catch (e: ApiException) {
            when (e.code) {
                "CARD_NOT_FOUND" -> CardResult.Unknown(uid)
                "CUSTOMER_BLOCKED", "CARD_BLOCKED" -> CardResult.Blocked
                "INVALID_QR" -> CardResult.WrongShop
                else -> CardResult.Unknown(uid)
            }
        } catch (_: IOException) {
            // A network failure returns Offline only for QR lookups. RFID lookups return Unknown
            // with the uid.
            if (uid != null) CardResult.Unknown(uid) else CardResult.Offline
        }

    /*
     * Saves a ledger entry locally and tries a push to the server that is cut off after four seconds.
     * It then schedules background sync and returns the customer's balance and over-limit state. The
     * new row starts at syncState 0 and is re-read after the push to see whether it reached state 1.
     */

    /** Save an entry locally + try sync immediately, then kick the worker. */
    suspend fun addEntry(customerKey: String, type: String, amount: Long, note: String, cardId: String?, mode: String?, otpToken: String?, photo: File?): Saved {
        val uuid = UUID.randomUUID().toString()
        db.entries().upsert(
            EntryEntity(
                transactionUuid = uuid,
                customerKey = customerKey,
                type = type,
                amount = amount,
                note = note.take(1000),
                createdAtMs = System.currentTimeMillis(),
                originDeviceId = prefs.deviceId,
                syncState = SyncState.PENDING,
                cardId = cardId,
                entryMode = mode ?: if (cardId != null) "card" else "manual",
                otpToken = otpToken,
                localPhotoPath = photo?.absolutePath
            )
        )
        // Sync state 1 means the server accepted the entry
        val synced = try {
            // On timeout the TimeoutCancellationException is caught below, and the entry stays
            // unsynced.
            withTimeout(4_000) { sync.pushAll() }
            db.entries().get(uuid)?.syncState == SyncState.SYNCED
        } catch (e: Exception) {
            false
        }
        // Runs whether or not the immediate push succeeded.
        SyncWorker.kick(context)
        // runCatching stops a failed upload from changing the returned result.
        if (synced && photo != null) runCatching { uploadPendingPhotos() }
        // If the customer is missing, the balance is 0 with no over-limit flag.
        val c = db.customers().get(customerKey) ?: return Saved(uuid, 0L, synced, false, "missing")
        val bal = displayBalance(c, db.entries().pendingDelta(customerKey))
        // A limit of 0 disables the check. With a limit of 5000, a balance of 6000 flags true.
        return Saved(uuid, bal, synced, c.udharLimit > 0 && bal > c.udharLimit, db.entries().get(uuid)?.error)
    }

    /*
     * Pushes locally kept photos to the server and caches its feature flags. uploadPendingPhotos takes
     * each entry with a local photo path, uploads the file as a multipart JPEG, then saves the entry
     * with the returned URL and the path cleared. refreshFeatures stores the server's feature list in
     * Prefs.
     */

    /**
     * Entries are handled one after another; any other ApiException ends the loop, so later
     * entries keep their pending photo.
     */
    suspend fun uploadPendingPhotos() {
        db.entries().withPendingPhoto().forEach { e ->
            val file = File(e.localPhotoPath!!)
            if (!file.exists()) {
                db.entries().upsert(e.copy(localPhotoPath = null)) // never retry a missing file
                return@forEach
            }
            val part = MultipartBody.Part.createFormData(
                "file", file.name,
                file.asRequestBody("image/jpeg".toMediaType()),
            )
            val out = try {
                client.call { attachPhotoCall(e, part) }
            } catch (err: ApiException) {
                // Upload not possible on the server side: drop the photo, keep the entry data.
                if (err.code == "FEATURE_DISABLED" || err.code == "NOT_FOUND") {
                    db.entries().upsert(e.copy(localPhotoPath = null))
                    return@forEach
                } else throw err
            }
            // The entry is saved before the file is deleted, so the returned URL is stored even if
            // the delete fails.
            db.entries().upsert(e.copy(localPhotoPath = null, photoUrl = out.url))
            file.delete()
        }
    }

    suspend fun refreshFeatures() {
        // Any failure is swallowed, leaving the previously saved features unchanged.
        runCatching { client.call { fetchFeaturesRequest(this) } }
            .onSuccess { prefs.saveFeatures(it.features) }
    }

    /*
     * Reverses a ledger entry: a sync push is tried first with a time limit, then a still-pending
     * entry is deleted locally, otherwise the server reverses it and the local transaction and
     * customer balance are updated.
     */

    /** Undo a recent entry. If it's still queued locally (not yet synced) just drop it offline;
     *  once it lives on the server, flush the queue (so the server actually HAS the row),
     *  then ask the server to reverse it and store the returned balance.                      */
    suspend fun undo(uuid: String): Boolean {
        // make sure this row exists on the server before we ask it to be removed
        runCatching { withTimeoutOrNull(4_000) { sync.pushAll() } }
        // A count above zero means a pending row was deleted, so no server call follows.
        if (db.entries().deletePending(uuid) > 0) return true          // was still local → just cancelled
        val e = db.entries().get(uuid) ?: return false
        // Returns false when the entry has no server id.
        val serverId = e.serverId ?: return false                      // never landed on the server → nothing to reverse there
        return try {
            val res: TxResult = client.call { undoCall(serverId) }
            sync.applyTx(res.transaction)
            // The customer's balance is replaced with the server's figure, not recomputed locally.
            db.customers().get(e.customerKey)?.let { db.customers().upsert(it.copy(serverBalance = res.balance)) }
            // Any exception from the server call or the local writes makes undo return false.
            true
        } catch (_: Exception) { false }
    }

    /** Create a customer. Returns the local row id (also the client_id). */
    suspend fun createCustomer(name: String, mobile: String?, limit: Long, cardUid: String?, photo: File?, email: String): String {
        // This random id keys the local row and is passed to the server as the client id, so both
        // sides share one identity for the customer.
        val uid = UUID.randomUUID().toString()
        // The row is saved before any network call with syncState 0 and the card uid pending, so
        // it survives an offline failure.
        db.customers().upsert(
            CustomerEntity(clientUuid = uid, name = name.trim(), mobile = mobile.orEmpty(), localPhotoPath = photo?.absolutePath,
                udharLimit = limit, syncState = SyncState.PENDING, pendingCardUid = cardUid, deleted = false, email = email.trim())
        )
        try {
            val r = client.call { createCustomerRequest(this, name, mobile.orEmpty(), limit, uid, cardUid, email) }
            sync.applyCustomer(r.customer)
            r.card?.let { sync.applyCard(it) }
            // Keep the pending card uid only when the server returned no card.
            val row = db.customers().get(uid)!!
            // Re-reading after the apply calls keeps the server's fields; syncState 1 marks the
            // row as synced.
            db.customers().upsert(row.copy(syncState = SyncState.SYNCED, pendingCardUid = if (r.card != null) null else row.pendingCardUid))
            // Extras are finished only on the fully successful online path.
            finishExtras()
            return uid
        } catch (_: IOException) {
            SyncWorker.kick(context)
            return uid // local row stays; the sync worker picks it up
        } catch (e: ApiException) {
            // A server rejection removes the local row, so the sync worker never retries it.
            db.customers().delete(uid)
            throw e
        }
    }

    /** Single-flight: runs [finishExtrasLocked] under [extrasLock] so concurrent calls don't overlap. */
    suspend fun finishExtras() = extrasLock.withLock { finishExtrasLocked() }

    // Pushes pending card assignments and photos for customers that already have a server id.
    private suspend fun finishExtrasLocked() {
        // Failures here are swallowed so the per-customer loop still runs.
        runCatching { uploadPendingPhotos() }
        for (c in db.customers().withPendingExtras()) {
            // Customers without a server id are skipped and stay pending for a later run.
            val id = c.serverId ?: continue
            var cur = c
            try {
                // A QR-card flag with no card uid has nothing to assign, so only the flag is
                // cleared.
                if (cur.pendingQrCard && cur.pendingCardUid == null) {
                    cur = cur.copy(pendingQrCard = false); db.customers().upsert(cur)
                }
                cur.pendingCardUid?.let { _ ->
                    val r = client.call { linkCardRequest(this, id, cur) }
                    sync.applyCard(r.card)
                    cur = cur.copy(pendingCardUid = null, pendingQrCard = false); db.customers().upsert(cur)
                }
                // No photo path means this customer is finished.
                cur.localPhotoPath ?: continue
                val f = java.io.File(cur.localPhotoPath!!)
                if (f.exists()) {
                    val up = client.call { uploadCustomerPhotoRequest(this, id, this@Repo, f) }
                    // adopt the file into the cache before deleting the source
                    Photos.adopt(
                        context, remoteUrl(up.customer.photoUrl), f)
                    sync.applyCustomer(up.customer)
                }
                // Re-reads the row so fields written by applyCustomer are kept when the photo path
                // is cleared.
                cur = db.customers().get(cur.clientUuid)!!.copy(localPhotoPath = null)
                db.customers().upsert(cur)
                f.delete()
            } catch (e: ApiException) { /* card rejected by the server: drop the pending card */
                // Other API error codes leave the pending fields unchanged.
                if (e.code == "CARD_IN_USE" || e.code == "INVALID_UID")
                    db.customers().upsert(cur.copy(pendingCardUid = null))
            } catch (e: IOException) { /* keep pending; retry next run */
                // A network failure ends the whole run, so later customers also wait for the next
                // attempt.
                return
            }
        }
    }

    /*
     * Customer edits, customer photos and shop details. A photo is resolved in this order: a local
     * file, then a cached download, then the remote URL while a background download fills the
     * cache. The fetching set allows only one download per URL at a time. Photo changes are saved
     * locally first, then pushed inline or left to the background worker.
     */

    /**
     * A missing local row is ignored, and an unsynced customer throws. The server's returned
     * customer is then applied locally, so the local row matches what the server stored.
     */
    suspend fun patchCustomer(key: String, patch: CustomerPatch) {
        val c = db.customers().get(key) ?: return
        val sid = c.serverId ?: throw IOException("not synced yet")
        val res: CustomerOne = client.call { patchCustomerRequest(this, sid, patch) }
        sync.applyCustomer(res.customer)
    }

    /** Turn a server-relative photo path ("/uploads/...") into an absolute URL. */
    fun remoteUrl(path: String): String = when {
        path.isEmpty() -> ""
        path.startsWith("http") -> path
        // photo_url paths are root-relative ("/uploads/x.png"), so drop the base's
        // /api path rather than appending onto it
        else -> prefs.baseUrl.substringBefore("/api/").trimEnd('/') + path
    }

    /** Stable offline URL path. Unknown photos are fetched in the background
     *  and shown on the next refresh; no request runs during composition. */
    fun mediaUrl(path: String): String {
        val url = remoteUrl(path)
        if (url.isEmpty()) return ""
        val cached = Photos.cached(context, url)
        // A zero-length cached file counts as missing, so an empty download is fetched again.
        if (cached.exists() && cached.length() > 0) {
            return Uri.fromFile(cached).toString()
        }
        // The add fails while that URL is already downloading, so repeated calls start only one
        // download. The finally clears the entry even on failure, so a later call can retry.
        if (fetching.add(url)) {
            scope.launch(Dispatchers.IO) {
                try {
                    Photos.download(context, client.http, url)
                } finally {
                    fetching.remove(url)
                }
            }
        }
        return url
    }

    /** Local photo first (offline, instant), server photo otherwise. */
    fun photoOf(c: CustomerEntity): String =
        c.localPhotoPath?.let { if (File(it).exists()) Uri.fromFile(File(it)).toString() else null }
            ?: mediaUrl(c.photoUrl)

    internal fun photoPart(f: File) = MultipartBody.Part.createFormData(
        "file", f.name, f.asRequestBody("image/jpeg".toMediaType())
    )

    /**
     * Save a customer photo locally (shown instantly, even offline) and — if
     * the customer is already on the server — push it as soon as we can.
     */
    suspend fun setCustomerPhoto(key: String, file: File) {
        val c = db.customers().get(key) ?: return
        // The old local file is deleted unless it is the same path, which avoids deleting the
        // photo just being set.
        c.localPhotoPath?.takeIf { it != file.absolutePath }?.let { File(it).delete() }
        db.customers().upsert(c.copy(localPhotoPath = file.absolutePath))
        if (c.serverId == null) {
            // brand-new customer: push the new customer first, then the photo
            SyncWorker.kick(context)
            return
        }
        // existing customer: pending photo is finished inline when online
        try {
            finishExtras()
        } catch (e: Exception) {
            SyncWorker.kick(context) // offline — worker finishes it later
        }
        // The row is read again after the attempt, and the worker is kicked whenever a local photo
        // path is still stored.
        db.customers().get(key)?.localPhotoPath?.let { SyncWorker.kick(context) }
    }

    /** Cache shop/customer photos locally so the UI shows them offline. */
    suspend fun prefetchPhotos() {
        // For example, two customers sharing one photo path plus the shop photo give two URLs.
        val urls = (db.customers().allActive().map { it.photoUrl }
            .filter { it.isNotEmpty() } + listOf(prefs.shopPhotoUrl))
            .filter { it.isNotEmpty() }.map { remoteUrl(it) }.distinct()
        // stop on the first failure (likely offline) instead of request-storming
        for (u in urls) if (!Photos.download(context, client.http, u)) break
    }

    suspend fun refreshShop() {
        // The saved shop is overwritten with the server's copy, and a failed call leaves it
        // untouched.
        prefs.saveShop(client.call { fetchShopProfile(this) }.shop)
    }

    /*
     * Pushes shop profile edits to the server through ApiClient and stores the shop it returns in
     * Prefs. Photo uploads also pass the local file to Photos under the server's URL before deleting
     * it.
     */

    // ── Shop profile ────────────────────────────────────────────
    /** Set the shop's address and/or location. */
    suspend fun saveShopProfile(address: String, lat: Double?, lng: Double?) {
        val shop = client.call { saveShopProfileCall(address, lat, lng) }.shop
        // Reached only if the call returns, so a failed request leaves the saved shop unchanged.
        prefs.saveShop(shop)
    }

    /**
     * Upload a shop photo. The local file is adopted into the photo cache under
     * the server's URL, the returned shop is saved, then the file is deleted.
     */
    suspend fun uploadShopPhoto(file: File) {
        val shop = client.call { uploadShopPhoto(photoPart(file)) }.shop
        Photos.adopt(context, remoteUrl(shop.photoUrl), file)
        prefs.saveShop(shop)
        // Runs last, after adopt and the save have finished with the file.
        file.delete()
    }

    /** The shop screen's single save: address and location, then a newly picked photo. */
    suspend fun saveShop(address: String, loc: Pair<Double, Double>?, photo: File?) {
        saveShopProfile(address, loc?.first, loc?.second)
        photo?.let { uploadShopPhoto(it) }
    }

    private val _dueToday = MutableStateFlow<List<DueRow>>(emptyList())
    /** Customers due a reminder under the shop's reminder interval, as last fetched. */
    val dueToday: StateFlow<List<DueRow>> = _dueToday

    /** Re-reads who is due a reminder after the shop settings changed; failures keep the old list. */
    suspend fun refreshDueToday(lang: String) {
        runCatching { client.call { reminders(prefs.reminderIntervalDays) } }
            .onSuccess { _dueToday.value = it.items }
    }

    /*
     * Runs the setup after a sign-in. It stores tokens, user, shop and features in Prefs, and
     * wipes local tables and photos when the signed-in shop differs from the shop whose data is
     * stored. A mutex-guarded flag makes the server restore run once. That restore then runs in
     * the background, followed by extras, a shop refresh and a photo prefetch. Callers should set
     * afterCoreRestore and onWipe before calling afterLogin.
     */
    suspend fun afterLogin(out: AuthOut) {
        prefs.saveTokens(out.accessToken!!, out.refreshToken!!)
        out.user?.let {
            prefs.role = it.role
            prefs.userName = it.name
        }
        out.shop?.let { prefs.saveShop(it) }
        prefs.saveFeatures(out.features)
        // A different shop signed in → drop the previous shop's local data and
        // reset the sync cursor.
        if (prefs.dataShopId != prefs.shopId) {
            withContext(Dispatchers.IO) { db.clearAllTables(); Photos.clear(context) }
            prefs.cursor = 0L
            // Recording the new shop id means a later login to the same shop skips the wipe.
            prefs.dataShopId = prefs.shopId
            onWipe?.invoke()
        }
        // Only the first sign-in restores from the server.
        // Check-and-set under the lock so concurrent logins restore only once.
        afterLoginLock.withLock {
            // Returning here also skips the background launch below, so the restore runs once
            // while restoreDone stays true.
            if (prefs.restoreDone) return
            // Auth just succeeded: mark the owner as unlocked.
            prefs.ownerUnlocked = true
            prefs.backgroundAtMs = 0L
            prefs.restoreDone = true
        }
        // The bulk sync runs in the background; each step is best-effort.
        scope.launch(Dispatchers.IO) {
            val from30 = System.currentTimeMillis() - WINDOW_MS
            // Only cap local history once the core restore succeeded, so a
            // bad network on login can't permanently strip recent entries locally.
            val coreOk = runCatching { sync.loginRestore(from30) }.isSuccess
            if (coreOk) runCatching { afterCoreRestore?.invoke() }
            // Setting historyTrimmed makes this trim run only once, even if the delete fails.
            if (coreOk && !prefs.historyTrimmed) { runCatching { db.entries().deleteSyncedBefore(from30) }; prefs.historyTrimmed = true }
            runCatching { finishExtras() }
            runCatching { refreshShop() }
            runCatching { prefetchPhotos() }
        }
    }

    /*
     * Runs logout as a fixed sequence. Each remote step swallows its own failures, so only the
     * local pending count can stop logout. The wipe runs on the IO dispatcher, then the wipe
     * callback and preference resets follow.
     */

    fun deviceIn() = DeviceIn(
        prefs.deviceId,
        "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        null,
        BuildConfig.VERSION_NAME,
        4,
        null,
    )

    /**
     * Logout: pushes pending data first, then refuses (returns false) while
     * entries are still pending unless [force] is set. Otherwise notifies the
     * server, wipes all local data and prefs, and returns true.
     */
    suspend fun logout(force :Boolean): Boolean {

        try
        {
            // A failure in the optional hook is ignored, so logout always continues.
            beforeLogout?.invoke()
        }catch (_:Throwable)
        {

        }

        // 1. Push
        try {
            sync.pushAll()
        } catch (_: Throwable) { }

        // 2. pending check
        if (!force) {
            // Checked after the push, so entries it managed to send no longer count; for example,
            // 3 pending before and 0 after lets logout go on.
            if (db.entries().pendingCountNow() > 0) {
                return false
            }
        }

        // 3. server logout
        try { client.call { logoutRequest(this) } } catch (_: Throwable) {}

        // 4. local wipe
        withContext(Dispatchers.IO) {
            // Room forbids clearing tables on the main thread, hence the IO dispatcher.
            db.clearAllTables()

            Photos.clear(context)
        }

        // Runs only after tables and photos are gone.
        onWipe?.invoke()

        // 5. reset dataShopId
        prefs.dataShopId = ""

        // 6. prefs logout
        prefs.logout()

        return true
    }
}
