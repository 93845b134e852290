/*
 * Room DAO for the cards table. It inserts or replaces cards by primary key, streams one
 * customer's cards, looks a card up by uid or id, and clears the table.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface CardDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(c: CardEntity)

    /**
     * The Flow emits a fresh list whenever the cards table changes, with rows sorted by ascending
     * seq.
     */
    @Query("SELECT * FROM cards WHERE customerServerId = :cid ORDER BY seq")
    fun forCustomer(cid: String): Flow<List<CardEntity>>

    @Query("SELECT * FROM cards WHERE uid = :uid LIMIT 1")
    suspend fun byUid(uid: String): CardEntity?

    @Query("SELECT * FROM cards WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): CardEntity?

    @Query("DELETE FROM cards")
    suspend fun deleteAll()
}
