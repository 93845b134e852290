/*
 * The sync engine's store on the device: rows live in the Room database and the cursor, feature
 * flags, shop, voice-training version and sync info in Prefs. tx runs its block in one Room
 * transaction.
 */
package tech.jaldaza.smartkhata.sync

import androidx.room.withTransaction
import tech.jaldaza.smartkhata.data.AppDb
import tech.jaldaza.smartkhata.data.CardEntity
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.EntryEntity
import tech.jaldaza.smartkhata.data.Prefs
import tech.jaldaza.smartkhata.net.ShopOut

class RoomSyncStore(private val db: AppDb, private val prefs: Prefs) : SyncStore {
    override suspend fun <T> tx(block: suspend () -> T): T = db.withTransaction { block() }

    override suspend fun cursor(): Long = prefs.cursor
    override suspend fun setCursor(v: Long) { prefs.cursor = v }

    override suspend fun customer(key: String): CustomerEntity? = db.customers().get(key)
    override suspend fun entry(uuid: String): EntryEntity? = db.entries().get(uuid)

    override suspend fun pendingCustomers(): List<CustomerEntity> = db.customers().pending()
    override suspend fun pendingEntries(limit: Int): List<EntryEntity> = db.entries().pending(limit)

    override suspend fun upsertCustomer(c: CustomerEntity) = db.customers().upsert(c)
    override suspend fun customerByServerId(id: String): CustomerEntity? = db.customers().byServerId(id)
    override suspend fun rekeyEntries(from: String, to: String) = db.entries().rekey(from, to)
    override suspend fun upsertEntry(e: EntryEntity) = db.entries().upsert(e)

    override suspend fun upsertCard(c: CardEntity) = db.cards().upsert(c)
    override suspend fun applyFeatures(f: Map<String, Boolean>) = prefs.saveFeatures(f)
    override suspend fun retryRejected(): Int = db.entries().retryRejected() + db.customers().retryRejected()

    override suspend fun applyVoiceTrainingVersion(v: Int) { prefs.voiceTrainingRemote = v }
    override suspend fun applyShop(s: ShopOut) = prefs.saveShop(s)

    override suspend fun loadSyncInfo(): SyncInfo = prefs.syncInfo
    override suspend fun saveSyncInfo(i: SyncInfo) { prefs.syncInfo = i }
}
