/*
 * Repo runs the setup after a sign-in. It stores tokens, user, shop and features in Prefs, and
 * wipes local tables and photos when the signed-in shop differs from the shop whose data is
 * stored. A mutex-guarded flag makes the server restore run once. That restore then runs on a
 * background IO scope, followed by extras, a shop refresh and a photo prefetch. The same three
 * follow-up steps are passed to SyncEngine as its callback. Callers should set afterCoreRestore
 * and onWipe before calling afterLogin.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tech.jaldaza.smartkhata.net.AuthOut
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(private val context: Context) {
    /**
     * With SupervisorJob, a failed launched coroutine does not cancel the scope, so later
     * afterLogin calls can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val prefs = Prefs(context)

    /**
     * Each step is wrapped on its own, so one failure does not skip the steps after it.
     */
    val sync: SyncEngine = SyncEngine(db, prefs) {
        runCatching { finishExtras() }
        runCatching { refreshShop() }
        runCatching { prefetchPhotos() }
    }

    private val afterLoginLock = Mutex()
    // Optional step run after the core restore succeeded, before the extras.
    var afterCoreRestore: (suspend () -> Unit)? = null
    // Called after local data is cleared on a shop switch.
    var onWipe: (() -> Unit)? = null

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
        scope.launch {
            // 30 days is 30*24*60*60*1000 = 2,592,000,000 ms, which is past Int's range, so the L
            // keeps the product in Long.
            val from30 = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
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
}
