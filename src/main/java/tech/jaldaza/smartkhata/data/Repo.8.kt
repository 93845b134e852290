package tech.jaldaza.smartkhata.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.sync.SyncWorker

/**
 * The data gateway: local-first writes + best-effort online path.
 *
 * Online mutation = call the server immediately and apply its reply to Room. On network
 * failure the local row is kept and the sync worker is kicked. API errors undo the local
 * write and are rethrown to the caller.
 */
class Repo(private val context: Context) {
    /**
     * The same database instance is handed to the sync engine, so rows written here and rows
     * applied from server replies land in one store.
     */
    private val db = AppDb.get(context)
    private val client = ApiClient(SessionStore(context), AndroidHttp(context))
    private val sync = SyncEngine(context, db, client)

    /** Create a customer. Returns the local row id (also the client_id). */
    suspend fun createCustomer(name: String, mobile: String?, limit: Long, cardUid: String?, photo: File?, email: String): String {
        // This random id keys the local row and is passed to the server as the client id, so both
        // sides share one identity for the customer.
        val uid = UUID.randomUUID().toString()
        // The row is saved before any network call with syncState 0 and the card uid pending, so
        // it survives an offline failure.
        db.customers().upsert(
            CustomerEntity(clientId = uid, name = name.trim(), mobile = mobile, photoPath = photo?.absolutePath,
                creditLimit = limit, syncState = 0, pendingCardUid = cardUid, deleted = false, email = email.trim())
        )
        try {
            val r = client.call { createCustomer(name, mobile, limit, uid, cardUid, email) }
            sync.applyCustomer(r.customer)
            r.card?.let { sync.applyCard(it) }
            // Keep the pending card uid only when the server returned no card.
            val row = db.customers().get(uid)!!
            // Re-reading after the apply calls keeps the server's fields; syncState 1 marks the
            // row as synced.
            db.customers().upsert(row.copy(syncState = 1, pendingCardUid = if (r.card != null) null else row.pendingCardUid))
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

    /**
     * The lock is per Repo instance, so only calls through the same instance are serialised.
     */
    private val extrasLock = kotlinx.coroutines.sync.Mutex()

    /** Single-flight: runs [finishExtrasLocked] under [extrasLock] so concurrent calls don't overlap. */
    suspend fun finishExtras() = extrasLock.withLock { finishExtrasLocked() }
}
