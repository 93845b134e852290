/*
 * Saves a ledger entry locally and tries a push to the server that is cut off after four seconds.
 * It then schedules background sync and returns the customer's balance and over-limit state. The
 * new row starts at syncState 0 and is re-read after the push to see whether it reached state 1.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.sync.SyncWorker

class Repo(
    private val context: Context,
    private val db: AppDb,
    private val prefs: Prefs,
    val sync: SyncEngine,
    private val scope: CoroutineScope,
) {
    /** Save an entry locally + try sync immediately, then kick the worker. */
    suspend fun addEntry(customerKey: String, type: String, amount: Long, note: String, cardId: String?, mode: String?, otpToken: String?, photo: File?): Saved {
        val uuid = UUID.randomUUID().toString()
        db.entries().upsert(
            EntryEntity(
                id = uuid,
                customerKey = customerKey,
                type = type,
                amount = amount,
                note = note.take(1000),
                ts = System.currentTimeMillis(),
                createdByDeviceId = prefs.deviceId,
                syncState = 0,
                cardId = cardId,
                mode = mode ?: if (cardId != null) "card" else "manual",
                signatureToken = otpToken,
                photoUrl = photo?.absolutePath
            )
        )
        // Sync state 1 means the server accepted the entry
        val synced = try {
            // On timeout the TimeoutCancellationException is caught below, and the entry stays
            // unsynced.
            withTimeout(4_000) { sync.pushAll() }
            db.entries().get(uuid)?.syncState == 1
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

}
