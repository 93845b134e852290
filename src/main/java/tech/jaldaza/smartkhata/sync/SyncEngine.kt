/*
 * Keeps the local store and the server in step: pending local customers and entries are pushed in
 * batches, then server changes are pulled page by page from a stored cursor and merged into local
 * rows. Push and pull each take the same mutex on their own, so they never overlap, but syncNow
 * and loginRestore release it between the two phases. Status, pull progress and sync info are
 * exposed as state flows for observers. Sync info is loaded from the store on first use, then
 * changed in memory and written back after every change.
 */
package tech.jaldaza.smartkhata.sync

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.jaldaza.smartkhata.data.CardEntity
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.EntryEntity
import tech.jaldaza.smartkhata.data.SyncState
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.CardOut
import tech.jaldaza.smartkhata.net.CustomerOut
import tech.jaldaza.smartkhata.net.PullOut
import tech.jaldaza.smartkhata.net.PushCustomer
import tech.jaldaza.smartkhata.net.PushIn
import tech.jaldaza.smartkhata.net.PushOut
import tech.jaldaza.smartkhata.net.PushTx
import tech.jaldaza.smartkhata.net.TxOut

/**
 * Offline-first sync. Pushes pending local customers and entries, then pulls server changes page
 * by page from the stored cursor and applies them to the local store.
 */
class SyncEngine(
    internal val store: SyncStore,
    private val remote: SyncRemote
) {
    /** Invoked after a successful push and pull; its failures are ignored. */
    @Volatile private var afterSync: (suspend () -> Unit)? = null
    fun setAfterSync(f: suspend () -> Unit) { afterSync = f }

    /**
     * Mutex is not reentrant: code already holding it must call pushLocked, never pushAll or
     * pullAll, or it would suspend forever.
     */
    private val mutex = Mutex()

    private val _status = MutableStateFlow(Status.IDLE)
    val status: StateFlow<Status> = _status

    /** Row counts for the in-progress pull phase. */
    data class Progress(val customers: Int = 0, val cards: Int = 0, val transactions: Int = 0)
    /**
     * Counts add up across every pull and are reset only by loginRestore, so repeated syncNow
     * calls keep growing them.
     */
    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    enum class Status { IDLE, SYNCING, OFFLINE, ERROR }

    /** Pushes all pending local rows under the sync lock. Returns the number of rows confirmed. */
    suspend fun pushAll(): Int = mutex.withLock { pushLocked() }

    /** Push loop body. Repeats while a pass made progress and rows are pending, at most 50 passes.
     *  A row-problem failure falls back to pushing the batch one row at a time. */
    private suspend fun pushLocked(): Int {
        var total = 0
        var passes = 0
        // passes++ < 50 allows exactly 50 passes; each pass takes all pending customers but at
        // most 500 entries, so a large backlog drains over several passes.
        while (passes++ < 50) {
            val c = store.pendingCustomers()
            val e = store.pendingEntries(500)
            if (c.isEmpty() && e.isEmpty()) break
            val pushed = try {
                val batch = buildBatch(c, e)
                applyPush(c, e, remote.push(batch))
            } catch (ex: ApiException) {
                // Errors that are not row problems leave the loop with nothing for this pass
                // recorded in total; syncNow turns them into a status and an error code.
                if (!ex.isRowProblem()) throw ex // auth / rate limit / server errors stop the push
                pushOneByOne(c, e)
            }
            total += pushed
            // Without this, a pass the server confirmed nothing for would read the same pending
            // rows again until the 50-pass limit.
            if (pushed == 0) break // no progress → stop, don't spin
        }
        return total
    }

    /** Only 4xx statuses other than auth (401/403), timeout (408) and rate limit (429) count as a
     *  problem with the rows themselves. */
    private fun ApiException.isRowProblem(): Boolean {
        val h = http
        // For example 422 gives true, while 401, 408, 429 and 500 all give false.
        return h in 400 until 500 && h !in setOf(401, 403, 408, 429)
    }

    /**
     * Retries a rejected batch one row at a time; rows that still fail with a row problem are
     * marked rejected so they no longer block the rest.
     */
    private suspend fun pushOneByOne(
        customers: List<CustomerEntity>,
        entries: List<EntryEntity>
    ): Int {
        var pushed = 0
        for (c in customers) {
            pushed += try {
                val batch = buildBatch(listOf(c), emptyList())
                applyPush(listOf(c), emptyList(), remote.push(batch))
            } catch (ex: ApiException) {
                if (!ex.isRowProblem()) throw ex
                store.tx { markCustomerRejected(c) }
                // A rejected row counts as 1 so that pushLocked sees progress and does not stop
                // early.
                1
            }
        }
        // Entries go after every customer, so buildBatch reads each entry's customer as the
        // customer loop left it.
        for (e in entries) {
            // Built outside the try so the retry below can copy it; a failure while building is
            // not handled here.
            val batch = buildBatch(emptyList(), listOf(e))
            pushed += try {
                applyPush(emptyList(), listOf(e), remote.push(batch))
            } catch (ex: ApiException) {
                if (!ex.isRowProblem()) throw ex
                // Retry once without entryMode before rejecting the entry.
                try {
                    // Only entryMode is cleared; every other field of the transaction is sent
                    // unchanged.
                    val stripped = batch.copy(transactions = batch.transactions.map { it.copy(entryMode = null) })
                    applyPush(emptyList(), listOf(e), remote.push(stripped))
                } catch (e2: ApiException) {
                    if (!e2.isRowProblem()) throw e2
                    // The code recorded is from the second attempt, not the first.
                    store.tx { markEntryError(e, e2) }
                    1
                }
            }
        }
        return pushed
    }

    /**
     * One store.customer lookup per entry. An entry with key "k1" whose customer has no serverId
     * sends a null server id and "k1"; once a serverId exists it sends that id and a null key; a
     * customer missing from the store also sends "k1".
     */
    suspend fun buildBatch(customers: List<CustomerEntity>, entries: List<EntryEntity>): PushIn {
        val txs = entries.map { e ->
            val cust = store.customer(e.customerKey)
            PushTx(
                e.transactionUuid,
                cust?.serverId,
                // Customers without a server id yet are referenced by their local key.
                if (cust?.serverId == null) e.customerKey else null,
                e.type,
                e.amount,
                e.note,
                e.createdAtMs,
                e.cardId,
                e.entryMode,
                e.otpToken,
                e.photoUrl
            )
        }
        // An empty email is sent as null.
        val pushCustomers = customers.map { c ->
            PushCustomer(c.clientUuid, c.name, c.mobile, c.udharLimit, c.isBlocked, c.email.ifEmpty { null })
        }
        return PushIn(pushCustomers, txs)
    }

    /** Applies the server's answer to a pushed batch in one transaction; returns rows confirmed. */
    suspend fun applyPush(customers: List<CustomerEntity>, entries: List<EntryEntity>, out: PushOut): Int =
        store.tx { applyPush(out, customers, entries) }

    /**
     * fromZero ignores the stored cursor and starts at 0; fromMs is sent to the server only when
     * fromZero is true.
     */
    suspend fun pullAll(fromZero: Boolean = false, fromMs: Long? = null): Int = mutex.withLock {
        var since = if (fromZero) 0L else store.cursor()
        var totalPulled = 0
        // Upper bound on pages per pull; a non-advancing cursor also stops paging below.
        val MAX_PAGES = 10_000
        var pages = 0
        while (pages++ < MAX_PAGES) {
            val page = remote.pull(since, if (fromZero) fromMs else null)
            // Apply one page atomically; the cursor is only advanced after the page is applied.
            store.tx {
                applyPull(page)
            }
            // Counts rows received, not rows that changed locally.
            totalPulled += page.customers.size + page.cards.size + page.transactions.size
            // Live progress for the UI.
            val cur = _progress.value
            _progress.value = Progress(
                customers = cur.customers + page.customers.size,
                cards = cur.cards + page.cards.size,
                transactions = cur.transactions + page.transactions.size
            )
            // With since 100, a nextCursor of 100 or 90 leaves the cursor unchanged and ends
            // paging even when hasMore is true, so the cursor never moves back.
            val advanced = page.nextCursor > since
            if (advanced) {
                since = page.nextCursor
                store.setCursor(since)
            }
            // Applied per page and outside the page transaction.
            page.voiceTrainingVersion?.let { store.applyVoiceTrainingVersion(it) }
            // Stop when the server has no more pages or the cursor did not move.
            if (!page.hasMore || !advanced) break
        }
        // Reached only when paging ends without an exception; a failed pull leaves lastPullAtMs and
        // pulled unchanged.
        setInfo { it.copy(lastPullAtMs = System.currentTimeMillis(), pulled = totalPulled) }
        totalPulled
    }

    /** Sync status details, updated by the engine and persisted in the store. */
    private val _info = MutableStateFlow(SyncInfo())
    val info: StateFlow<SyncInfo> = _info

    /**
     * Set even when loading failed, so a failed load falls back to SyncInfo() and is never tried
     * again.
     */
    @Volatile private var infoLoaded = false

    private suspend fun setInfo(f: (SyncInfo) -> SyncInfo) {
        // Hydrate from the durable store exactly once, then mutate in memory.
        if (!infoLoaded) {
            _info.value = runCatching { store.loadSyncInfo() }.getOrDefault(SyncInfo())
            infoLoaded = true
        }
        // f sees the hydrated value; the result is published before it is saved.
        _info.value = f(_info.value)
        // Persist; a failed write is ignored.
        runCatching { store.saveSyncInfo(_info.value) }
    }

    /** Loads the stored sync info without changing it. */
    suspend fun loadInfo() = setInfo { it }

    /** Re-queues rejected rows for sync. Returns the number restored. */
    suspend fun retryRejected(): Int = store.retryRejected()

    /** Apply one pull page's deltas into the local store. */
    suspend fun applyPull(page: PullOut) {
        // Customers go before cards and transactions so applyTx can find customers from the same
        // page by server id.
        page.shop?.let { store.applyShop(it) }
        page.features?.let { store.applyFeatures(it) }
        for (c in page.customers) applyCustomer(c)
        for (k in page.cards) applyCard(k)
        for (t in page.transactions) applyTx(t)
    }

    suspend fun applyCustomer(c: CustomerOut) {
        // Matches by server id first, then by the server's echo of a local client key.
        val existing = store.customerByServerId(c.id) ?: c.clientUuid?.let { store.customer(it) }
        // Keep the existing local key so rows already joined to this customer stay attached.
        val key = existing?.clientUuid ?: c.clientUuid ?: c.id
        val base = existing ?: CustomerEntity(clientUuid = key, name = c.name)
        // Server fields overwrite the local ones; updatedAtMs comes from the device clock, not
        // from the server.
        store.upsertCustomer(
            base.copy(
                serverId = c.id,
                name = c.name,
                mobile = c.mobile,
                photoUrl = c.photoUrl,
                udharLimit = c.udharLimit,
                isBlocked = c.isBlocked,
                serverBalance = c.balance,
                deleted = c.deleted,
                // State 1 for the pulled row unless the local row has a non-zero state of its own.
                syncState = if (existing != null && existing.syncState != SyncState.PENDING) existing.syncState else SyncState.SYNCED,
                updatedAtMs = System.currentTimeMillis(),
                email = c.email,
                remindersEnabled = c.remindersEnabled,
            )
        )
        // Only re-key entries when the local key differs from the server id.
        if (key != c.id) store.rekeyEntries(c.id, key)
    }

    suspend fun applyCard(k: CardOut) {
        // customerServerId stores the server's customer id as sent; unlike entries it is not mapped
        // to a local key.
        store.upsertCard(
            CardEntity(
                id = k.id,
                customerServerId = k.customerId,
                uid = k.uid,
                status = k.status,
                qrPayload = k.qrPayload,
                seq = k.seq
            )
        )
    }

    suspend fun applyTx(t: TxOut) {
        val local = store.entry(t.transactionUuid)
        // An existing local row keeps its customer key; a new row joins the local customer if known.
        val cust = store.customerByServerId(t.customerId)
        // Example: no local row and a customer known locally as "L1" gives "L1"; an unknown
        // customer falls back to the server's customer id.
        val key = local?.customerKey ?: cust?.clientUuid ?: t.customerId
        // Always written as syncState 1; server values win except cardId, entryMode and photoUrl,
        // which fall back to local values when the server's is null or empty. A server photo URL
        // drops the cached local path; an empty one keeps both the path and the local URL.
        val entity = EntryEntity(
            transactionUuid = t.transactionUuid,
            customerKey = key,
            serverId = t.id,
            type = t.type,
            amount = t.amount,
            note = t.note,
            createdAtMs = t.clientCreatedAtMs,
            originDeviceId = t.originDeviceId,
            voided = t.voided,
            syncState = SyncState.SYNCED,
            cardId = t.cardId ?: local?.cardId,
            entryMode = t.entryMode.ifEmpty { local?.entryMode },
            // Keep the locally cached photo file only while the server has no photo URL.
            localPhotoPath = local?.localPhotoPath?.takeIf { t.photoUrl.isEmpty() },
            photoUrl = t.photoUrl.ifEmpty { local?.photoUrl ?: "" },
            userName = t.userName,
            isCorrection = t.isCorrection,
            corrected = t.corrected
        )
        store.upsertEntry(entity)
    }

    /**
     * Push pending local rows, then pull from the stored cursor. Returns true on success, false on
     * a network, API or other error (recorded in [info]).
     */
    suspend fun syncNow(): Boolean {
        // SYNCING is visible before the first setInfo, which may first read stored info.
        _status.value = Status.SYNCING
        setInfo { it.copy(lastAttemptAtMs = System.currentTimeMillis()) }
        return try {
            // Only the pushed count is recorded here; pullAll records its own pulled count and
            // lastPullMs.
            val pushed = pushAll()
            pullAll()
            // The hook runs only after both phases succeed; anything it throws is discarded and
            // sync still counts as successful.
            runCatching { afterSync?.invoke() }
            _status.value = Status.IDLE
            setInfo {
                it.copy(
                    lastOkAtMs = System.currentTimeMillis(),
                    error = null,
                    pushed = pushed,
                )
            }
            true
        } catch (e: CancellationException) {
            _status.value = Status.IDLE
            throw e
        } catch (e: IOException) {
            // Any IOException is treated as lost connectivity.
            _status.value = Status.OFFLINE
            setInfo { it.copy(error = SyncEngine.OFFLINE) }
            false
        } catch (e: ApiException) {
            _status.value = Status.ERROR
            // 401 becomes SESSION_EXPIRED; every other API failure stores the exception's code.
            setInfo { it.copy(error = if (e.http == 401) SyncEngine.SESSION_EXPIRED else e.code) }
            false
        } catch (e: Exception) {
            _status.value = Status.ERROR
            // Unexpected failures record only the exception's simple class name.
            setInfo { it.copy(error = e.javaClass.simpleName) }
            false
        }
    }

    companion object {
        /**
         * These strings are stored in SyncInfo.error and matched by lastErrorRetryable.
         */
        const val OFFLINE = "OFFLINE"
        const val SESSION_EXPIRED = "SESSION_EXPIRED"

        /** A failure as the user reads it: the server's message, or [offline] for anything else. */
        fun friendly(t: Throwable, offline: String): String =
            (t as? ApiException)?.message(java.util.Locale.getDefault().language) ?: offline
    }

    /** A sync asked for by a screen: push, pull and the after-sync steps (catalog included). */
    suspend fun requestSync() { syncNow() }

    /** True when there is no recorded error or the last error was transient (offline / 5xx /
     *  rate limit). Auth errors and other app errors are not retryable. */
    fun lastErrorRetryable(): Boolean {
        val e = info.value.error ?: return true
        // Examples: "HTTP_503" and OFFLINE give true; SESSION_EXPIRED or an exception class name
        // gives false.
        return e == SyncEngine.OFFLINE || e.startsWith("HTTP_5") || e == "HTTP_429" || e == "RATE_LIMITED"
    }

    /**
     * Restore after login: push any pending local rows first, then pull everything from cursor 0,
     * optionally limited to changes since [fromMs].
     */
    suspend fun loginRestore(fromMs: Long? = null) {
        // Unlike syncNow, this does not update sync info and does not run afterSync.
        _status.value = Status.SYNCING
        _progress.value = Progress() // fresh counts for this run
        // Any throwable, cancellation included, sets ERROR and is rethrown to the caller.
        try {
            pushAll()
            pullAll(fromZero = true, fromMs = fromMs)
            _status.value = Status.IDLE
        } catch (e: Throwable) {
            _status.value = Status.ERROR
            throw e
        }
    }

    /**
     * Changes only the status; the stored error and sync info stay as they were.
     */
    fun markOffline() { _status.value = Status.OFFLINE }
}
