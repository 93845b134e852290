/*
 * Builds preferences, database, API client and sync engine from one context and runs logout as a
 * fixed sequence. Each remote step swallows its own failures, so only the local pending count can
 * stop logout. The wipe runs on the IO dispatcher, then the wipe callback and preference resets
 * follow.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.DeviceIn
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(private val context: Context) {

    private var beforeLogout: (suspend () -> Unit)? = null
    private var onWipe: (() -> Unit)? = null

    private val prefs = Prefs(context)
    val db = AppDb.get(context)
    private val client = ApiClient(prefs)
    private val sync = SyncEngine(db, prefs)
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun deviceIn() = DeviceIn(
        prefs.deviceId,
        "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        null,
        "1.1.29",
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
        try { client.call { it.logout() } } catch (_: Throwable) {}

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
