/*
 * Reads and writes the entries table through Room. Customer queries match the key against
 * cloudCustomerId or customerClientUuid, so the same call finds entries for synced and
 * offline-only customers. syncState drives the upload queue: 0 pending, 1 synced, 2 rejected.
 * Pending rows that still have a photo leave through withPendingPhoto, and the rest leave through
 * pending.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EntryDao {
    /**
     * Room re-emits this list whenever the entries table changes. It is sorted newest first and
     * leaves out soft-deleted rows.
     */
    @Query("SELECT * FROM entries WHERE (cloudCustomerId = :key OR customerClientUuid = :key) AND deleted = 0 ORDER BY createdAtMs DESC") fun forCustomer(key: String): Flow<List<EntryEntity>>
    /**
     * Uses the same filter as forCustomer but reads once and keeps only the five newest rows.
     */
    @Query("SELECT * FROM entries WHERE (cloudCustomerId = :key OR customerClientUuid = :key) AND deleted = 0 ORDER BY createdAtMs DESC LIMIT 5") suspend fun recent(key: String): List<EntryEntity>
    /** Reference-to-last-instance: the most recent jama entry for this customer. */
    @Query("SELECT * FROM entries WHERE (cloudCustomerId = :key OR customerClientUuid = :key) AND deleted = 0 AND type = 'jama' ORDER BY createdAtMs DESC LIMIT 1") suspend fun lastJama(key: String): EntryEntity?
    /** Reference-to-last-instance: the most recent entry of any type for this customer. */
    @Query("SELECT * FROM entries WHERE (cloudCustomerId = :key OR customerClientUuid = :key) AND deleted = 0 ORDER BY createdAtMs DESC LIMIT 1") suspend fun lastEntry(key: String): EntryEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: EntryEntity)
    /**
     * Returns null when no row has this clientUuid.
     */
    @Query("SELECT * FROM entries WHERE clientUuid = :id") suspend fun get(id: String): EntryEntity?
    @Query("SELECT * FROM entries WHERE pendingPhotoPath IS NOT NULL AND deleted = 0 AND syncState = 0 ORDER BY updatedAtMs") suspend fun withPendingPhoto(): List<EntryEntity>
    /**
     * Removes every row, including pending and rejected entries that were never uploaded.
     */
    @Query("DELETE FROM entries") suspend fun deleteAll()
    /**
     * Only synced rows last written before the cutoff are pruned. Pending and rejected rows stay
     * however old they are.
     */
    @Query("DELETE FROM entries WHERE syncState = 1 AND updatedAtMs < :before") suspend fun deleteSyncedBefore(before: Long)
    /**
     * Returns at most limit rows (500 by default), oldest edit first. Rows that still hold a
     * pendingPhotoPath are left out.
     */
    @Query("SELECT * FROM entries WHERE syncState = 0 AND pendingPhotoPath IS NULL ORDER BY updatedAtMs LIMIT :limit") suspend fun pending(limit: Int = 500): List<EntryEntity>
    /**
     * Only cloudCustomerId is rewritten, so rows matched just by customerClientUuid keep their
     * key.
     */
    @Query("UPDATE entries SET cloudCustomerId = :to WHERE cloudCustomerId = :from") suspend fun rekey(from: String, to: String)
    /**
     * Returns the number of rows removed. It is 0 when the entry is missing, synced or rejected.
     */
    @Query("DELETE FROM entries WHERE clientUuid = :id AND syncState = 0") suspend fun deletePending(id: String): Int
    @Query("SELECT COUNT(*) FROM entries WHERE syncState = 0") fun pendingCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM entries WHERE syncState = 0") suspend fun pendingCountNow(): Int
    /**
     * Rejected rows stay counted here until retryRejected sets them back to pending.
     */
    @Query("SELECT COUNT(*) FROM entries WHERE syncState = 2") fun rejectedCount(): Flow<Int>
    /** Give rejected rows one more sync cycle. */
    @Query("UPDATE entries SET syncState = 0 WHERE syncState = 2") suspend fun retryRejected(): Int
    /** Net unsynced effect of one customer on their balance (jama − udhar), for the offline balance overlay. */
    @Query("SELECT COALESCE(SUM(CASE WHEN type = 'jama' THEN amount ELSE -amount END), 0) FROM entries WHERE (cloudCustomerId = :key OR customerClientUuid = :key) AND deleted = 0 AND syncState = 0") suspend fun pendingDelta(key: String): Long
    /**
     * Emits one signed row per pending entry, deleted or not, and leaves the summing per key to
     * the caller. A pending udhar of 300 gives a delta of -300.
     */
    @Query("SELECT cloudCustomerId, customerClientUuid, CASE WHEN type = 'jama' THEN amount ELSE -amount END AS delta FROM entries WHERE syncState = 0") fun pendingDeltas(): Flow<List<KeyDelta>>
    /** Dashboard day summary: Udhar = sum of udhar entries, Jama = sum of jama entries. */
    @Query("SELECT SUM(CASE WHEN type = 'udhar' THEN amount ELSE 0 END) AS udhar, SUM(CASE WHEN type = 'jama' THEN amount ELSE 0 END) AS jama FROM entries WHERE deleted = 0 AND createdAtMs BETWEEN :from AND :to") fun totals(from: Long, to: Long): Flow<DayTotals?>
    /**
     * BETWEEN includes both ends. SUM returns null when no rows match, which is why the DayTotals
     * fields are nullable.
     */
    @Query("SELECT SUM(CASE WHEN type = 'udhar' THEN amount ELSE 0 END) AS udhar, SUM(CASE WHEN type = 'jama' THEN amount ELSE 0 END) AS jama FROM entries WHERE deleted = 0 AND createdAtMs BETWEEN :from AND :to") suspend fun totalsNow(from: Long, to: Long): DayTotals?
}
