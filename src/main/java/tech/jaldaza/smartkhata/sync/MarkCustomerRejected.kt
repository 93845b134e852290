/*
 * Stores the given customer with sync status 2, changing no other field.
 */
package tech.jaldaza.smartkhata.sync

import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.SyncState

/** Marks a single customer as failed during the one-by-one push. */
internal suspend fun SyncEngine.markCustomerRejected(c: CustomerEntity) {
    store.upsertCustomer(c.copy(syncState = SyncState.REJECTED))
}
