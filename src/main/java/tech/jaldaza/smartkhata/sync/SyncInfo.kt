package tech.jaldaza.smartkhata.sync

import kotlinx.serialization.Serializable

/**
 * Snapshot of the last sync attempt.
 *
 * Units: milliseconds epoch.
 *   0 means "never".
 */
@Serializable
data class SyncInfo(
    val lastOkAtMs: Long = 0L,
    val lastAttemptAtMs: Long = 0L,
    val lastPullAtMs: Long = 0L,
    val error: String? = null,
    val pushed: Int = 0,
    val pulled: Int = 0,
)
