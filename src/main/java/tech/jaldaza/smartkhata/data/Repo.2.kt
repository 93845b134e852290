/*
 * Repo holds the local database, preferences, API client and sync engine, and derives ledger
 * figures from local rows. The pending and rejected counts combine entry and customer flows, so
 * they emit a new sum whenever either table's count changes. A customer's shown balance is always
 * the server balance plus the unsynced entry delta. lastJamaInfo and voiceInfo read entries and
 * customers to build summaries, counting days in the Asia/Calcutta zone.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(
    private val context: Context,
    val db: AppDb,
    val prefs: Prefs,
    val client: ApiClient,
    val sync: SyncEngine,
    private val scope: CoroutineScope
) {
    private var afterCoreRestore: (suspend () -> Unit)? = null
    private var beforeLogout: (suspend () -> Unit)? = null
    private var onWipe: (() -> Unit)? = null

    /** Unsynced entries plus unsynced customers. */
    val pendingCount: Flow<Int> =
        combine(db.entries().pendingCount(), db.customers().pendingCount()) { entries, customers -> entries + customers }

    /** Rejected entries plus rejected customers. */
    private val rejectedCount: Flow<Int> =
        combine(db.entries().rejectedCount(), db.customers().rejectedCount()) { entries, customers -> entries + customers }

    private val extrasLock = Mutex()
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
        return VoiceFlow.Info(last, bal, tot.udhar ?: 0L, tot.jama ?: 0L, customers, key)
    }

}
