/*
 * Writes a push response into the local store: accepted customers and entries get their server id
 * and status 1, rejected ones get status 2, then known customers get the returned balances.
 */
package tech.jaldaza.smartkhata.sync

import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.EntryEntity
import tech.jaldaza.smartkhata.data.SyncState
import tech.jaldaza.smartkhata.net.PushOut

/** Apply server response mappings: stamp server ids, refresh balances, record errors. */
internal suspend fun SyncEngine.applyPush(
    out: PushOut,
    customers: List<CustomerEntity>,
    entries: List<EntryEntity>,
): Int {
    // Counts only customers and entries whose status changed; balance refreshes are not counted.
    var n = 0
    // Customers
    val accC = out.acceptedCustomers.associateBy { it.clientUuid }
    customers.forEach { c ->
        val a = accC[c.clientUuid]
        // Acceptance wins: a customer both accepted and rejected is stored as accepted.
        val rej = out.rejected.firstOrNull { it.clientUuid == c.clientUuid }
        when {
            a != null -> {
                store.upsertCustomer(c.copy(serverId = a.id, syncState = SyncState.SYNCED))
                n++
            }
            rej != null -> {
                store.upsertCustomer(c.copy(syncState = SyncState.REJECTED))
                n++
            }
            else -> Unit // not in the response: left unchanged
        }
    }
    // Entries
    val acc = out.acceptedTransactions.associateBy { it.transactionUuid }
    // Rejections without a transaction uuid are dropped here; a duplicated uuid keeps its last
    // error.
    val rejByUuid = out.rejected.filter { it.transactionUuid != null }.associate {
        it.transactionUuid!! to it.error
    }
    entries.forEach { e ->
        when {
            acc[e.transactionUuid] != null -> {
                store.upsertEntry(e.copy(serverId = acc[e.transactionUuid]!!.id, syncState = SyncState.SYNCED, error = null))
                n++
            }
            rejByUuid.containsKey(e.transactionUuid) -> {
                store.upsertEntry(e.copy(syncState = SyncState.REJECTED, error = rejByUuid[e.transactionUuid]))
                n++
            }
            else -> Unit
        }
    }
    // Balances
    out.balances.forEach { (sid, bal) ->
        val c = store.customerByServerId(sid)
        // This runs after the customer loop, so a customer accepted in this response can already
        // be found by its new server id.
        if (c != null) store.upsertCustomer(c.copy(serverBalance = bal))
    }
    return n
}
