/*
 * Implements CardDao over a Room database: each method takes a connection from performSuspending
 * or createFlow, prepares its SQL, binds arguments, steps the statement and always closes it in a
 * finally block. Reads find column indexes by name and build one CardEntity per row, turning SQL
 * NULL into null for uid and qrPayload only. All writes go through a single upsert adapter that
 * pairs an INSERT with an UPDATE keyed on id. forCustomer yields a Flow that reruns its query when
 * the cards table changes, while the suspend reads run once per call.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ClassName", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName")
public class CardDao_Impl(
  __db: RoomDatabase,
) : CardDao {
  /**
   * Connection source for every query; each method borrows a connection per call rather than
   * holding a statement open.
   */
  private val __db: RoomDatabase

  /**
   * Combines an insert adapter with an update adapter, so one upsert call writes a new row or
   * replaces the existing row with the same id.
   */
  private val __upsertAdapterOfCardEntity: EntityUpsertAdapter<CardEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCardEntity = EntityUpsertAdapter<CardEntity>(object : EntityInsertAdapter<CardEntity>() {
      // Column order here fixes the bind positions 1 to 6 used in bind below, so adding a column
      // means updating both together.
      protected override fun createQuery(): String = "INSERT INTO `cards` (`id`,`customerServerId`,`uid`,`status`,`qrPayload`,`seq`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.customerServerId)
        val _tmpUid: String? = entity.uid
        // A null uid is stored as SQL NULL rather than text, which lets byUid's equality test
        // never match it.
        if (_tmpUid == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpUid)
        }
        statement.bindText(4, entity.status)
        val _tmpQrPayload: String? = entity.qrPayload
        if (_tmpQrPayload == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpQrPayload)
        }
        statement.bindLong(6, entity.seq)
      }
    }
    , object : EntityDeleteOrUpdateAdapter<CardEntity>() {
      // The seventh placeholder is the WHERE key; because it gets the same id as the SET, an
      // update rewrites the row in place and never moves it to another id.
      protected override fun createQuery(): String = "UPDATE `cards` SET `id` = ?,`customerServerId` = ?,`uid` = ?,`status` = ?,`qrPayload` = ?,`seq` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.customerServerId)
        val _tmpUid: String? = entity.uid
        if (_tmpUid == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpUid)
        }
        statement.bindText(4, entity.status)
        val _tmpQrPayload: String? = entity.qrPayload
        if (_tmpQrPayload == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpQrPayload)
        }
        statement.bindLong(6, entity.seq)
        // Binds id a second time for the WHERE clause, after the six SET values.
        statement.bindText(7, entity.id)
      }
    }
    )
  }

  /**
   * Runs as a writing call inside a transaction, so the insert attempt and any update fallback
   * land together or not at all.
   */
  public override suspend fun upsert(c: CardEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCardEntity.upsert(_connection, c)
  }

  public override suspend fun byUid(uid: String): CardEntity? {
    // status = 'active' evaluates to 1 or 0, so active cards sort first and seq breaks ties.
    // Example: rows (blocked, seq 5) and (active, seq 2) give the active seq 2 card; with only
    // (blocked, 5) and (blocked, 3) it gives seq 5.
    val _sql: String = "SELECT * FROM cards WHERE uid = ? ORDER BY status = 'active' DESC, seq DESC LIMIT 1"
    // Read-only and outside a transaction, since it issues a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uid)
        // Indexes are looked up by name rather than position, so a missing column throws here
        // instead of returning misread data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerServerId: Int = getColumnIndexOrThrow(_stmt, "customerServerId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQrPayload: Int = getColumnIndexOrThrow(_stmt, "qrPayload")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: CardEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerServerId: String
          _tmpCustomerServerId = _stmt.getText(_columnIndexOfCustomerServerId)
          val _tmpUid: String?
          if (_stmt.isNull(_columnIndexOfUid)) {
            _tmpUid = null
          } else {
            _tmpUid = _stmt.getText(_columnIndexOfUid)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQrPayload: String?
          if (_stmt.isNull(_columnIndexOfQrPayload)) {
            _tmpQrPayload = null
          } else {
            _tmpQrPayload = _stmt.getText(_columnIndexOfQrPayload)
          }
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _result = CardEntity(_tmpId,_tmpCustomerServerId,_tmpUid,_tmpStatus,_tmpQrPayload,_tmpSeq)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): CardEntity? {
    // id is the primary key, so at most one row comes back and a single step is enough.
    val _sql: String = "SELECT * FROM cards WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerServerId: Int = getColumnIndexOrThrow(_stmt, "customerServerId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQrPayload: Int = getColumnIndexOrThrow(_stmt, "qrPayload")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: CardEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerServerId: String
          _tmpCustomerServerId = _stmt.getText(_columnIndexOfCustomerServerId)
          val _tmpUid: String?
          if (_stmt.isNull(_columnIndexOfUid)) {
            _tmpUid = null
          } else {
            _tmpUid = _stmt.getText(_columnIndexOfUid)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQrPayload: String?
          if (_stmt.isNull(_columnIndexOfQrPayload)) {
            _tmpQrPayload = null
          } else {
            _tmpQrPayload = _stmt.getText(_columnIndexOfQrPayload)
          }
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _result = CardEntity(_tmpId,_tmpCustomerServerId,_tmpUid,_tmpStatus,_tmpQrPayload,_tmpSeq)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun forCustomer(cid: String): Flow<List<CardEntity>> {
    val _sql: String = "SELECT * FROM cards WHERE customerServerId = ? ORDER BY seq"
    // Watches the cards table; any write through this DAO, including upsert and deleteAll, makes
    // the Flow emit a fresh list.
    return createFlow(__db, false, arrayOf("cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerServerId: Int = getColumnIndexOrThrow(_stmt, "customerServerId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQrPayload: Int = getColumnIndexOrThrow(_stmt, "qrPayload")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _result: MutableList<CardEntity> = mutableListOf()
        // Collects every matching row in seq order; a customer with no cards yields an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: CardEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerServerId: String
          _tmpCustomerServerId = _stmt.getText(_columnIndexOfCustomerServerId)
          val _tmpUid: String?
          if (_stmt.isNull(_columnIndexOfUid)) {
            _tmpUid = null
          } else {
            _tmpUid = _stmt.getText(_columnIndexOfUid)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQrPayload: String?
          if (_stmt.isNull(_columnIndexOfQrPayload)) {
            _tmpQrPayload = null
          } else {
            _tmpQrPayload = _stmt.getText(_columnIndexOfQrPayload)
          }
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          _item = CardEntity(_tmpId,_tmpCustomerServerId,_tmpUid,_tmpStatus,_tmpQrPayload,_tmpSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM cards"
    // Clears the whole table inside a write transaction; observers of forCustomer then receive
    // empty lists.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to TEXT or INTEGER directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
