/*
 * Keeps the local `customers` SQLite table in step with CustomerEntity objects through Room. One
 * upsert path writes rows, seven queries read them back, and three statements delete rows or reset
 * sync markers. Every read follows the same steps: prepare the statement, look up column positions
 * by name, step through the rows building a CustomerEntity from each, and close the statement in a
 * finally block. Because that mapping is repeated in every reader, a new column has to be added to
 * the insert, the update and all seven readers together. The Flow-returning queries run again
 * whenever the table changes, while the suspend reads run once; syncState links the rest, since
 * pending and pendingCount select 0, rejectedCount counts 2, retryRejected moves 2 back to 0, and
 * delete only removes rows still at 0.
 */
package tech.jaldaza.smartkhata.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements CustomerDao on top of one RoomDatabase. Its only state is the database handle and the
 * upsert adapter, both fixed at construction. No rows are cached, so every call reads from or
 * writes to the database itself.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_NULLABLE")
public class CustomerDao_Impl(
  __db: RoomDatabase,
) : CustomerDao {
  /**
   * Handle that every method passes to performSuspending or createFlow. Those helpers choose the
   * connection and, for writes, open the transaction.
   */
  private val __db: RoomDatabase

  /**
   * Pairs a plain INSERT with an UPDATE keyed on clientUuid. upsert tries the insert first and, if
   * it fails on a unique-key conflict, runs the update instead, so one call either adds a customer
   * or overwrites the stored one.
   */
  private val __upsertAdapterOfCustomerEntity: EntityUpsertAdapter<CustomerEntity>
  /**
   * Inside this block `this.__db` is the field and bare `__db` is the constructor parameter of the
   * same name, so this first line copies the parameter into the field.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfCustomerEntity = EntityUpsertAdapter<CustomerEntity>(object :
        EntityInsertAdapter<CustomerEntity>() {
      // Plain INSERT with no conflict clause, so a row that clashes with a unique key raises a
      // constraint error instead of replacing anything; that error is what sends the upsert to its
      // update branch. The sixteen placeholders follow this column list, and bind below must use
      // the same order.
      protected override fun createQuery(): String =
          "INSERT INTO `customers` (`clientUuid`,`serverId`,`name`,`mobile`,`photoUrl`,`localPhotoPath`,`udharLimit`,`isBlocked`,`serverBalance`,`deleted`,`syncState`,`pendingCardUid`,`pendingQrCard`,`updatedAtMs`,`email`,`remindersEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 16 in column-list order. Booleans become 1 or 0, and the three
      // nullable strings (serverId, localPhotoPath, pendingCardUid) are bound as SQL NULL when
      // absent, so readers can test them with isNull and the queries with IS NOT NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        statement.bindText(1, entity.clientUuid)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        // name, mobile and photoUrl are bound with no null branch, matching the non-null getText
        // reads in every query below.
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.mobile)
        statement.bindText(5, entity.photoUrl)
        val _tmpLocalPhotoPath: String? = entity.localPhotoPath
        if (_tmpLocalPhotoPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLocalPhotoPath)
        }
        // udharLimit and serverBalance are stored as 64-bit integers exactly as given, so nothing
        // is lost on the round trip; readers use getLong for both.
        statement.bindLong(7, entity.udharLimit)
        // Example: isBlocked = true binds 1 at position 8. Readers treat any nonzero value as
        // true, so only a stored 0 reads back as false.
        val _tmp: Int = if (entity.isBlocked) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.serverBalance)
        val _tmp_1: Int = if (entity.deleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        // syncState is an Int widened to Long here and narrowed with toInt on read. The values 0
        // and 2 that the queries below test fit either way.
        statement.bindLong(11, entity.syncState.toLong())
        val _tmpPendingCardUid: String? = entity.pendingCardUid
        if (_tmpPendingCardUid == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPendingCardUid)
        }
        // pendingQrCard is only ever written as 1 or 0, which is why withPendingExtras can match
        // it with `= 1`.
        val _tmp_2: Int = if (entity.pendingQrCard) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        // updatedAtMs is stored as the entity gives it; nothing in this class sets or compares it.
        statement.bindLong(14, entity.updatedAtMs)
        // email has no null branch, so the entity field is non-null and readers call getText on it
        // directly.
        statement.bindText(15, entity.email)
        val _tmp_3: Int = if (entity.remindersEnabled) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<CustomerEntity>() {
      // SET lists the same sixteen columns in the same order as the insert, plus a seventeenth
      // placeholder for the WHERE key. clientUuid is set to the value it is matched on, so this
      // path never changes a row's key.
      protected override fun createQuery(): String =
          "UPDATE `customers` SET `clientUuid` = ?,`serverId` = ?,`name` = ?,`mobile` = ?,`photoUrl` = ?,`localPhotoPath` = ?,`udharLimit` = ?,`isBlocked` = ?,`serverBalance` = ?,`deleted` = ?,`syncState` = ?,`pendingCardUid` = ?,`pendingQrCard` = ?,`updatedAtMs` = ?,`email` = ?,`remindersEnabled` = ? WHERE `clientUuid` = ?"

      // Repeats the insert binding for positions 1 to 16, so both statements write identical
      // values. A column added to one bind must be added to the other at the same position.
      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        statement.bindText(1, entity.clientUuid)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.mobile)
        statement.bindText(5, entity.photoUrl)
        val _tmpLocalPhotoPath: String? = entity.localPhotoPath
        if (_tmpLocalPhotoPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpLocalPhotoPath)
        }
        statement.bindLong(7, entity.udharLimit)
        val _tmp: Int = if (entity.isBlocked) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.serverBalance)
        val _tmp_1: Int = if (entity.deleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        // Same Int-to-Long widening as the insert, so a row reaches the same syncState whichever
        // branch of the upsert wrote it.
        statement.bindLong(11, entity.syncState.toLong())
        val _tmpPendingCardUid: String? = entity.pendingCardUid
        if (_tmpPendingCardUid == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPendingCardUid)
        }
        val _tmp_2: Int = if (entity.pendingQrCard) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        statement.bindLong(14, entity.updatedAtMs)
        statement.bindText(15, entity.email)
        val _tmp_3: Int = if (entity.remindersEnabled) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        // Position 17 feeds the WHERE clause. If no row has this clientUuid, the update changes
        // nothing and raises no error.
        statement.bindText(17, entity.clientUuid)
      }
    })
  }

  /**
   * Runs as a write inside a transaction (isReadOnly false, inTransaction true). The write marks
   * customers as changed, so every open Flow from this DAO queries again. For example, upserting a
   * new row at syncState 0 makes pendingCount re-run and include it.
   */
  public override suspend fun upsert(c: CustomerEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfCustomerEntity.upsert(_connection, c)
  }

  /**
   * Live list of customers that are not soft-deleted, filtered by q. The same q is bound three
   * times: once to test for the empty string and twice as the middle of LIKE patterns. Example: q
   * "" makes `? = ''` true, so every row with deleted = 0 comes back; q "98" keeps rows whose name
   * or mobile contains "98", such as mobile 9876543210.
   */
  public override fun search(q: String): Flow<List<CustomerEntity>> {
    // q is wrapped in '%' with no ESCAPE clause, so any % or _ inside q acts as a LIKE wildcard.
    // SQLite LIKE ignores case for ASCII letters by default, and COLLATE NOCASE makes the sort
    // ignore case too, putting "amit" before "Bina".
    val _sql: String =
        "SELECT * FROM customers WHERE deleted = 0 AND (? = '' OR name LIKE '%' || ? || '%' OR mobile LIKE '%' || ? || '%') ORDER BY name COLLATE NOCASE"
    // Watches only the customers table, outside a transaction. The block runs when the Flow is
    // collected and again after each change to that table, emitting a fresh list each time.
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement on every path, including when a column lookup
      // throws partway through.
      try {
        var _argIndex: Int = 1
        // The bindings must stay at positions 1, 2 and 3 because they follow the order of the `?`
        // marks in _sql.
        _stmt.bindText(_argIndex, q)
        _argIndex = 2
        _stmt.bindText(_argIndex, q)
        _argIndex = 3
        _stmt.bindText(_argIndex, q)
        // Positions are resolved by name once per run, before stepping, because SELECT * promises
        // no column order. A missing column throws here instead of filling fields with the wrong
        // values.
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        // Starts empty, so a query with no matches emits an empty list, never null.
        val _result: MutableList<CustomerEntity> = mutableListOf()
        // step returns false after the last row, which ends the loop. Each pass reads only the row
        // it has just stepped to.
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          // Nullable text columns are checked with isNull first, so a SQL NULL becomes Kotlin null
          // instead of being read as text.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          // The non-null text fields are read straight with getText and no null test.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          // Booleans come back through getLong and `!= 0`, the reverse of the 1/0 the adapters
          // write.
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          // Arguments are positional, in the same order as the insert's column list. Reordering
          // CustomerEntity's constructor parameters means changing every such call in this class.
          _item =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
          _result.add(_item)
        }
        // This list is the block's value, and createFlow emits it as the next item.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of search with an empty q: same deleted = 0 filter and case-insensitive name
   * order, but no live updates.
   */
  public override suspend fun allActive(): List<CustomerEntity> {
    val _sql: String = "SELECT * FROM customers WHERE deleted = 0 ORDER BY name COLLATE NOCASE"
    // Read-only and outside a transaction (true, false), unlike the write paths.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        // Returned as the method's result once stepping ends. A table with no live rows gives an
        // empty list.
        val _result: MutableList<CustomerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _item =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live lookup of one customer by clientUuid. It emits the current row, or null when no row has
   * that key, and emits again after any change to customers, so a row later removed by delete or
   * deleteAll turns the stream to null. deleted is not filtered, so a soft-deleted row still
   * appears, with deleted = true.
   */
  public override fun observe(key: String): Flow<CustomerEntity?> {
    val _sql: String = "SELECT * FROM customers WHERE clientUuid = ?"
    // Watches the whole table rather than the one row, so writes to other customers also re-run
    // this query.
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        // Only the first row is read; when step returns false at once, the result is null.
        val _result: CustomerEntity?
        if (_stmt.step()) {
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _result =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
        } else {
          // Null means no row matched; it is not an error.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observe: same query and mapping, returning the row or null. Soft-deleted rows
   * are returned as well.
   */
  public override suspend fun `get`(key: String): CustomerEntity? {
    val _sql: String = "SELECT * FROM customers WHERE clientUuid = ?"
    // Read-only and outside a transaction, so the result reflects the table at the moment of the
    // call.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        val _result: CustomerEntity?
        if (_stmt.step()) {
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _result =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a row by serverId. Rows whose serverId is NULL never match, because `=` against NULL is
   * never true. If several rows share a serverId, the first row SQLite returns is used, and with
   * no ORDER BY which one that is is not fixed.
   */
  public override suspend fun byServerId(id: String): CustomerEntity? {
    val _sql: String = "SELECT * FROM customers WHERE serverId = ?"
    // Read-only, single shot; a missing serverId gives null, the same as get.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        // Holds the first match or null, exactly as in get.
        val _result: CustomerEntity?
        if (_stmt.step()) {
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _result =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows at syncState 0, in no set order. deleted is not filtered, so soft-deleted rows at 0 come
   * back alongside live ones. These are the rows pendingCount counts and retryRejected adds to.
   */
  public override suspend fun pending(): List<CustomerEntity> {
    val _sql: String = "SELECT * FROM customers WHERE syncState = 0"
    // Read-only, single shot. Rows changed after the call returns are not reflected in the list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        // Empty when no row is at syncState 0.
        val _result: MutableList<CustomerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _item =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows that already have a serverId and still carry at least one of three markers: a non-null
   * pendingCardUid, pendingQrCard stored as 1, or a non-null localPhotoPath. Example: a row with
   * serverId "s1", no pendingCardUid, pendingQrCard 0 and a localPhotoPath is returned; the same
   * row with serverId NULL is not. Neither deleted nor syncState is checked.
   */
  public override suspend fun withPendingExtras(): List<CustomerEntity> {
    val _sql: String =
        "SELECT * FROM customers WHERE serverId IS NOT NULL AND (pendingCardUid IS NOT NULL OR pendingQrCard = 1 OR localPhotoPath IS NOT NULL)"
    // Read-only, single shot, with no ORDER BY, so callers should not rely on the order of rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfClientUuid: Int = getColumnIndexOrThrow(_stmt, "clientUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfUdharLimit: Int = getColumnIndexOrThrow(_stmt, "udharLimit")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfServerBalance: Int = getColumnIndexOrThrow(_stmt, "serverBalance")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingCardUid: Int = getColumnIndexOrThrow(_stmt, "pendingCardUid")
        val _columnIndexOfPendingQrCard: Int = getColumnIndexOrThrow(_stmt, "pendingQrCard")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfRemindersEnabled: Int = getColumnIndexOrThrow(_stmt, "remindersEnabled")
        val _result: MutableList<CustomerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpClientUuid: String
          _tmpClientUuid = _stmt.getText(_columnIndexOfClientUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String
          _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpUdharLimit: Long
          _tmpUdharLimit = _stmt.getLong(_columnIndexOfUdharLimit)
          val _tmpIsBlocked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp != 0
          val _tmpServerBalance: Long
          _tmpServerBalance = _stmt.getLong(_columnIndexOfServerBalance)
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpPendingCardUid: String?
          if (_stmt.isNull(_columnIndexOfPendingCardUid)) {
            _tmpPendingCardUid = null
          } else {
            _tmpPendingCardUid = _stmt.getText(_columnIndexOfPendingCardUid)
          }
          val _tmpPendingQrCard: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPendingQrCard).toInt()
          _tmpPendingQrCard = _tmp_2 != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpRemindersEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRemindersEnabled).toInt()
          _tmpRemindersEnabled = _tmp_3 != 0
          _item =
              CustomerEntity(_tmpClientUuid,_tmpServerId,_tmpName,_tmpMobile,_tmpPhotoUrl,_tmpLocalPhotoPath,_tmpUdharLimit,_tmpIsBlocked,_tmpServerBalance,_tmpDeleted,_tmpSyncState,_tmpPendingCardUid,_tmpPendingQrCard,_tmpUpdatedAtMs,_tmpEmail,_tmpRemindersEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of rows at syncState 0, the same rows pending() returns. It re-emits after any
   * change to customers.
   */
  public override fun pendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM customers WHERE syncState = 0"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the count is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) always yields one row, so this branch is a fallback; an empty table gives 0
          // through the step above.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of rows at syncState 2, the value retryRejected resets. After retryRejected runs,
   * this count drops to 0 and pendingCount rises by the same amount.
   */
  public override fun rejectedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM customers WHERE syncState = 2"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard-deletes a row by clientUuid, but only while its syncState is 0. A row at any other
   * syncState is left in place and the call still returns normally, so the caller cannot tell from
   * the result whether anything was removed. Runs as a write transaction.
   */
  public override suspend fun delete(key: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM customers WHERE clientUuid = ? AND syncState = 0"
    // use closes the statement even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // Runs the DELETE once; the Boolean that step returns is ignored because a DELETE yields no
      // rows.
      _stmt.step()
    }
  }

  /**
   * Removes every row with no condition, including soft-deleted and unsynced ones. All Flows from
   * this DAO re-run, so search emits an empty list, observe emits null and both counts emit 0.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM customers"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Moves every row from syncState 2 to 0 in one statement and returns how many rows changed.
   * Example: with three rows at 2 and one at 0, it returns 3, after which pending() returns all
   * four and rejectedCount emits 0.
   */
  public override suspend fun retryRejected(): Int = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE customers SET syncState = 0 WHERE syncState = 2"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
      // Read on the same connection straight after step, so it counts the rows changed by this
      // UPDATE; read after another statement, it would count that one instead. A result of 0 means
      // no row was at syncState 2.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Empty because every CustomerEntity field maps to a plain SQLite text or integer column, with
   * Booleans handled inline as 1/0, so no type converter is needed.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
