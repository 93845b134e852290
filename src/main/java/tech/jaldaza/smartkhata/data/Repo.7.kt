/*
 * Reverses a ledger entry: a sync push is tried first with a time limit, then a still-pending
 * entry is deleted locally, otherwise the server reverses it and the local transaction and
 * customer balance are updated.
 */
package tech.jaldaza.smartkhata.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tech.jaldaza.smartkhata.net.ApiClient
import tech.jaldaza.smartkhata.net.TxResult
import tech.jaldaza.smartkhata.sync.SyncEngine

class Repo(private val db: AppDb, private val client: ApiClient, val sync: SyncEngine, private val scope: CoroutineScope) {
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
            val res: TxResult = client.call { undo(serverId) }
            sync.applyTx(res.transaction)
            // The customer's balance is replaced with the server's figure, not recomputed locally.
            db.customers().get(e.customerKey)?.let { db.customers().upsert(it.copy(balance = res.balance)) }
            // Any exception from the server call or the local writes makes undo return false.
            true
        } catch (_: Exception) { false }
    }

}
