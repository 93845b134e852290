/*
 * Abstracts the server calls the sync engine makes: push sends a PushIn batch and pull fetches
 * changes since a Long cursor.
 */
package tech.jaldaza.smartkhata.sync

import tech.jaldaza.smartkhata.net.PullOut
import tech.jaldaza.smartkhata.net.PushIn
import tech.jaldaza.smartkhata.net.PushOut

/** Networking seam for the sync engine. */
interface SyncRemote {
    suspend fun push(body: PushIn): PushOut
    /** [fromMs]: optional start of the pulled time range. */
    suspend fun pull(since: Long, fromMs: Long? = null): PullOut
}
