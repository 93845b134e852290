/*
 * Each row is one customer kept on the device so the ledger works offline. The row is keyed by a
 * locally made clientUuid, and serverId stays null until the backend has accepted it.
 * serverBalance holds the last balance the server confirmed. The screen balance adds unsynced
 * entry deltas on top of it. updatedAtMs lets a newer local edit win over a late refresh.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row built only from defaults counts as synced (syncState 1), is not deleted, has reminders on,
 * and is stamped with the time of construction.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey val clientUuid: String,     // stable offline-first identity
    val serverId: String? = null,        // assigned by the backend once synced
    val name: String,
    val mobile: String = "",
    val photoUrl: String = "",           // server path once uploaded
    val localPhotoPath: String? = null,  // absolute path of a picture taken while offline, awaiting upload
    val udharLimit: Long = 0,
    val isBlocked: Boolean = false,
    val serverBalance: Long = 0,         // last confirmed backend balance
    val deleted: Boolean = false,        // user deleted; upload the delete, then hide locally
    val syncState: Int = SyncState.SYNCED, // 1 synced · 0 pending · 2 rejected
    // NFC: pending_card_uid binds the next cloud write to this customer; pending_qr_card asks
    // for a card QR on the next save.
    val pendingCardUid: String? = null,
    val pendingQrCard: Boolean = false,
    // Bumped on every local write so a slow/late refresh can't overwrite a newer local edit.
    val updatedAtMs: Long = System.currentTimeMillis(),
    // Customer's own email for receipts; empty when unknown.
    val email: String = "",
    // Whether this specific customer is included in balance reminders.
    val remindersEnabled: Boolean = true
)
