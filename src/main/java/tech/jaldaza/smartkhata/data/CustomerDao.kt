/*
 * Declares the customer table queries: lookups by key or serverId, searches and lists that skip
 * archived rows, and sync bookkeeping over the syncState values 'pending' and 'rejected'. The
 * Flow-returning queries re-emit when the customers table changes.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Upsert
    suspend fun upsert(c: CustomerEntity)

    /**
     * Unlike byServerId, this returns archived customers too.
     */
    @Query("SELECT * FROM customers WHERE key = :key LIMIT 1")
    suspend fun get(key: String): CustomerEntity?

    @Query("SELECT * FROM customers WHERE serverId = :id AND archived = 0 LIMIT 1")
    suspend fun byServerId(id: String): CustomerEntity?

    @Query("SELECT * FROM customers WHERE key = :key LIMIT 1")
    fun observe(key: String): Flow<CustomerEntity?>

    /**
     * q goes into LIKE unchanged, so callers must add % wildcards themselves and pass lowercase
     * text for the name to match; phone is compared against the same pattern.
     */
    @Query(
        "SELECT * FROM customers WHERE archived = 0 " +
            "AND (LOWER(name) LIKE :q OR phone LIKE :q) ORDER BY name COLLATE NOCASE"
    )
    fun search(q: String): Flow<List<CustomerEntity>>

    /** Count of unsynced customers. */
    @Query("SELECT COUNT(*) FROM customers WHERE syncState = 'pending'")
    fun pendingCount(): Flow<Int>

    /** Unsynced customers carrying an opening/existing balance. */
    @Query(
        "SELECT * FROM customers WHERE syncState = 'pending' " +
            "AND ABS(openingDue) > 0.001 ORDER BY createdAt"
    )
    /**
     * ABS with a 0.001 threshold includes negative balances and treats tiny floating-point
     * remainders as zero.
     */
    suspend fun withPendingExtras(): List<CustomerEntity>

    /** All unsynced customers in insertion order. */
    @Query("SELECT * FROM customers WHERE syncState = 'pending' ORDER BY createdAt")
    suspend fun pending(): List<CustomerEntity>

    /** Count of customers rejected by the last sync. */
    @Query("SELECT COUNT(*) FROM customers WHERE syncState = 'rejected'")
    fun rejectedCount(): Flow<Int>

    /** Re-queue every rejected customer for the next sync. Returns the count. */
    @Query("UPDATE customers SET syncState = 'pending', syncError = '' WHERE syncState = 'rejected'")
    suspend fun retryRejected(): Int

    /**
     * Removes the row outright, unlike the archived flag that the active lists filter on.
     */
    @Query("DELETE FROM customers WHERE key = :key")
    suspend fun delete(key: String)

    @Query("SELECT * FROM customers WHERE archived = 0 ORDER BY name COLLATE NOCASE")
    suspend fun allActive(): List<CustomerEntity>

    @Query("DELETE FROM customers")
    suspend fun deleteAll()
}
