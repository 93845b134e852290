/*
 * Defines the persistence operations the sync engine needs, so it can run on any backing store;
 * implementers must supply the core reads and writes, while the later hooks have do-nothing
 * defaults.
 */
package tech.jaldaza.smartkhata.sync

import tech.jaldaza.smartkhata.data.CardEntity
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.EntryEntity
import tech.jaldaza.smartkhata.net.ShopOut

/**
 * Storage seam for the sync engine.
 */
interface SyncStore {
    /**
     * Runs block and returns its result, so several store calls can be grouped under one
     * transaction.
     */
    suspend fun <T> tx(block: suspend () -> T): T

    suspend fun cursor(): Long
    suspend fun setCursor(v: Long)

    suspend fun customer(key: String): CustomerEntity?
    suspend fun entry(uuid: String): EntryEntity?

    suspend fun pendingCustomers(): List<CustomerEntity>
    /**
     * limit caps how many pending entries a single call returns.
     */
    suspend fun pendingEntries(limit: Int): List<EntryEntity>

    suspend fun upsertCustomer(c: CustomerEntity)
    suspend fun customerByServerId(id: String): CustomerEntity?
    suspend fun rekeyEntries(from: String, to: String)
    suspend fun upsertEntry(e: EntryEntity)

    suspend fun upsertCard(c: CardEntity)
    /** Store the feature flags learned from the pull. No-op by default. */
    suspend fun applyFeatures(f: Map<String, Boolean>) {}
    /** Re-queue rejected items so the next sync retries them.
     *  Returns how many were re-queued; none by default. */
    suspend fun retryRejected(): Int = 0

    /** Persist the server's voice-training version. No-op by default. */
    suspend fun applyVoiceTrainingVersion(v: Int) {}

    /** Cache the shop row. No-op by default. */
    suspend fun applyShop(s: ShopOut) {}

    /** Load the last sync snapshot. Default returns a blank one. */
    suspend fun loadSyncInfo(): SyncInfo = SyncInfo()

    /**
     * Together with loadSyncInfo's default, a store that overrides neither always reports
     * SyncInfo(), whose zero times read as never synced.
     */
    suspend fun saveSyncInfo(i: SyncInfo) {}
}
