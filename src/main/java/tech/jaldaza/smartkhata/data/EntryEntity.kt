/*
 * Holds one entry as an immutable value; only the UUID, customer key, type, amount and creation
 * time lack defaults, so those five are all a caller must pass.
 */
package tech.jaldaza.smartkhata.data

/**
 * Generated equality compares all nineteen fields, so copies differing only in syncState are
 * unequal.
 */
data class EntryEntity(
    val transactionUuid: String,
    val customerKey: String,
    val serverId: String? = null,
    val type: String,
    val amount: Long,
    val note: String = "",
    val createdAtMs: Long,
    val originDeviceId: String = "",
    val voided: Boolean = false,
    val syncState: Int = SyncState.PENDING,
    val error: String? = null,
    val cardId: String? = null,
    val entryMode: String? = null,
    val otpToken: String? = null,
    val localPhotoPath: String? = null,
    val photoUrl: String = "",
    val userName: String = "",
    val isCorrection: Boolean = false,
    val corrected: Boolean = false,
)
