/*
 * Stores the entry with sync status 2 and the exception's code as its error.
 */
package tech.jaldaza.smartkhata.sync

import tech.jaldaza.smartkhata.data.EntryEntity
import tech.jaldaza.smartkhata.data.SyncState
import tech.jaldaza.smartkhata.net.ApiException

internal suspend fun SyncEngine.markEntryError(e: EntryEntity, ex: ApiException) {
    store.upsertEntry(e.copy(syncState = SyncState.REJECTED, error = ex.code))
}
