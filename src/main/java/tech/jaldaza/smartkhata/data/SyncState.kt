/*
 * Integer codes for an item's sync status: pending, synced or rejected.
 */
package tech.jaldaza.smartkhata.data

object SyncState { const val PENDING = 0; const val SYNCED = 1; const val REJECTED = 2 }
