package tech.jaldaza.smartkhata.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A card tied to a customer. One customer may hold several, ordered by seq. */
@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey val id: String,
    val customerServerId: String,
    val uid: String?,
    val status: String,
    val qrPayload: String?,
    val seq: Long,
)
