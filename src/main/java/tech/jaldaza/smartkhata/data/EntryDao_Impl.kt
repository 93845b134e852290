/*
 * Stores and reads ledger entries in the `entries` SQLite table through Room, implementing the
 * EntryDao contract. Writes go through an upsert adapter that tries an INSERT and falls back to an
 * UPDATE keyed on transactionUuid. Every read prepares a statement, binds its arguments, copies
 * each row column by column into an EntryEntity or a small result type, and closes the statement
 * in a finally block. Methods returning Flow re-run their query whenever Room reports a change to
 * the `entries` table, so any upsert, delete or rekey here pushes fresh results to collectors. The
 * integer syncState drives the sync queries: 0 rows count as pending, 1 rows are the only ones
 * deleteSyncedBefore purges, and 2 rows count as rejected and can be reset to 0.
 */
package tech.jaldaza.smartkhata.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and one upsert adapter for its whole life and keeps no other state. Each
 * method prepares and closes its own statement on the connection Room hands it, so no statement
 * outlives a call.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class EntryDao_Impl(
  __db: RoomDatabase,
) : EntryDao {
  /**
   * Source of connections for every query. It is passed to performSuspending for one-shot calls
   * and to createFlow for observed queries, which also use it to watch the `entries` table for
   * changes.
   */
  private val __db: RoomDatabase

  /**
   * Pairs the INSERT and UPDATE statements below, and upsert() is its only user. The two bind
   * methods must keep the same column order as their SQL strings, or values land in the wrong
   * columns.
   */
  private val __upsertAdapterOfEntryEntity: EntityUpsertAdapter<EntryEntity>
  /**
   * Runs once per instance, copying the constructor's database into the field and building the
   * adapter from an insert half and an update half.
   */
  init {
    this.__db = __db
    // Insert half of the upsert is a plain INSERT with no conflict clause. A row that clashes with
    // an existing key makes the insert fail, and that failure is the signal the upsert adapter
    // uses to run the update half instead.
    this.__upsertAdapterOfEntryEntity = EntityUpsertAdapter<EntryEntity>(object : EntityInsertAdapter<EntryEntity>() {
      // Lists all nineteen columns in the order the bind method below fills them: placeholder 1 is
      // transactionUuid and 19 is corrected. Adding a column means changing this list, the
      // placeholder count and the bind indices together.
      protected override fun createQuery(): String =
          "INSERT INTO `entries` (`transactionUuid`,`customerKey`,`serverId`,`type`,`amount`,`note`,`createdAtMs`,`originDeviceId`,`voided`,`syncState`,`error`,`cardId`,`entryMode`,`otpToken`,`localPhotoPath`,`photoUrl`,`userName`,`isCorrection`,`corrected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one entity into the 19 placeholders. The nullable text fields (serverId, error,
      // cardId, entryMode, otpToken, localPhotoPath) are checked and bound as SQL NULL when
      // absent, while the non-null fields are bound directly. Booleans are stored as 1 or 0, so
      // voided = true becomes 1 at index 9.
      protected override fun bind(statement: SQLiteStatement, entity: EntryEntity) {
        statement.bindText(1, entity.transactionUuid)
        statement.bindText(2, entity.customerKey)
        // Copied to a local so the compiler can smart-cast it to String for bindText. A null
        // serverId binds NULL at index 3 rather than text.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.type)
        // amount is bound exactly as given, as a 64-bit integer with no check on sign or size. The
        // sum queries below add or subtract it as stored.
        statement.bindLong(5, entity.amount)
        statement.bindText(6, entity.note)
        statement.bindLong(7, entity.createdAtMs)
        statement.bindText(8, entity.originDeviceId)
        // SQLite has no boolean type, so voided goes in as 1 or 0. The queries below filter on
        // voided = 0, and the readers treat any non-zero value as true.
        val _tmp: Int = if (entity.voided) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // syncState is bound as its plain integer value, and nothing here resets it. The caller
        // therefore decides whether the row lands as pending (0), as 1, or as rejected (2).
        statement.bindLong(10, entity.syncState.toLong())
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpCardId: String? = entity.cardId
        if (_tmpCardId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCardId)
        }
        val _tmpEntryMode: String? = entity.entryMode
        if (_tmpEntryMode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEntryMode)
        }
        val _tmpOtpToken: String? = entity.otpToken
        if (_tmpOtpToken == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpOtpToken)
        }
        val _tmpLocalPhotoPath: String? = entity.localPhotoPath
        if (_tmpLocalPhotoPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLocalPhotoPath)
        }
        // photoUrl and userName are typed as non-null String, so they skip the null branch used
        // for the optional fields.
        statement.bindText(16, entity.photoUrl)
        statement.bindText(17, entity.userName)
        // isCorrection and corrected use the same 1/0 encoding as voided, at indices 18 and 19.
        val _tmp_1: Int = if (entity.isCorrection) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.corrected) 1 else 0
        statement.bindLong(19, _tmp_2.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<EntryEntity>() {
      // Update half of the upsert overwrites every column of the row whose transactionUuid
      // matches, including transactionUuid itself. Placeholders 1 and 20 get the same value, so
      // the key is rewritten to itself.
      protected override fun createQuery(): String =
          "UPDATE `entries` SET `transactionUuid` = ?,`customerKey` = ?,`serverId` = ?,`type` = ?,`amount` = ?,`note` = ?,`createdAtMs` = ?,`originDeviceId` = ?,`voided` = ?,`syncState` = ?,`error` = ?,`cardId` = ?,`entryMode` = ?,`otpToken` = ?,`localPhotoPath` = ?,`photoUrl` = ?,`userName` = ?,`isCorrection` = ?,`corrected` = ? WHERE `transactionUuid` = ?"

      // Binds the same 19 columns in the same order as the insert half, then adds the WHERE key as
      // a twentieth value. Both bind methods must change together with both SQL strings.
      protected override fun bind(statement: SQLiteStatement, entity: EntryEntity) {
        statement.bindText(1, entity.transactionUuid)
        statement.bindText(2, entity.customerKey)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.type)
        statement.bindLong(5, entity.amount)
        statement.bindText(6, entity.note)
        statement.bindLong(7, entity.createdAtMs)
        statement.bindText(8, entity.originDeviceId)
        val _tmp: Int = if (entity.voided) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.syncState.toLong())
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpCardId: String? = entity.cardId
        if (_tmpCardId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpCardId)
        }
        val _tmpEntryMode: String? = entity.entryMode
        if (_tmpEntryMode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEntryMode)
        }
        val _tmpOtpToken: String? = entity.otpToken
        if (_tmpOtpToken == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpOtpToken)
        }
        val _tmpLocalPhotoPath: String? = entity.localPhotoPath
        if (_tmpLocalPhotoPath == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLocalPhotoPath)
        }
        statement.bindText(16, entity.photoUrl)
        statement.bindText(17, entity.userName)
        val _tmp_1: Int = if (entity.isCorrection) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.corrected) 1 else 0
        statement.bindLong(19, _tmp_2.toLong())
        // The WHERE key comes from the same entity, so an update can only touch the row with this
        // entity's own transactionUuid. If no such row exists, the update changes nothing.
        statement.bindText(20, entity.transactionUuid)
      }
    })
  }

  /**
   * Writes one entry, inserting it or, on a key clash, updating the existing row. The flags ask
   * for a writable connection inside a transaction, so the insert attempt and the fallback update
   * run as one unit. Every Flow here that watches `entries` re-emits afterwards.
   */
  public override suspend fun upsert(e: EntryEntity): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfEntryEntity.upsert(_connection, e)
  }

  /**
   * Observes up to 500 entries for one customer, newest first by createdAtMs. Unlike recent(),
   * voided rows are included. The list is re-queried on every change to `entries`, not only
   * changes for this customer, and a key with no entries emits an empty list.
   */
  public override fun forCustomer(key: String): Flow<List<EntryEntity>> {
    val _sql: String = "SELECT * FROM entries WHERE customerKey = ? ORDER BY createdAtMs DESC LIMIT 500"
    // false means the query is not wrapped in a transaction. The table array names what Room
    // watches, so changes to any other table do not trigger a re-run.
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The only placeholder is the customer key, bound at index 1.
      var _argIndex: Int = 1
      val _result: MutableList<EntryEntity> = mutableListOf()
      // The finally closes the statement even when a column lookup or row read throws, so a failed
      // query does not leave the prepared statement open.
      try {
        _stmt.bindText(_argIndex, key)
        // Column positions are looked up by name once per query instead of hard-coded, because
        // SELECT * returns columns in table order. getColumnIndexOrThrow throws if a column is
        // missing, for example when the table and EntryEntity fall out of step.
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        // step() advances to the next row and returns false after the last one, so zero matching
        // rows leave the list empty.
        while (_stmt.step()) {
          val _item: EntryEntity
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          // A NULL serverId comes back as null instead of being read with getText, mirroring the
          // NULL bind on the write side. The same pattern repeats for each optional text column
          // below.
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          // Decodes the 1/0 flag with any non-zero value read as true. A stored 1 gives voided =
          // true, and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          // syncState is read back as a Long and narrowed to Int, matching how it was widened on
          // bind.
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          // photoUrl and userName are read without a NULL check, matching their non-null types on
          // the entity.
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          // Arguments are positional, so this order must match the EntryEntity constructor's
          // parameter order. Swapping two String columns here would still compile and would
          // silently mix fields up.
          _item = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
          _result.add(_item)
        }
      } finally {
        // Runs after the rows are copied into _result, so the emitted list does not depend on the
        // statement.
        _stmt.close()
      }
      // The lambda's last value becomes the Flow's next emission.
      _result
    }
  }

  /**
   * Returns the newest non-voided entry of type 'JAMA' for one customer, or null when there is
   * none. No second sort key is given, so ties on createdAtMs come back in whatever order SQLite
   * yields.
   */
  public override suspend fun lastJama(key: String): EntryEntity? {
    val _sql: String = "SELECT * FROM entries WHERE customerKey = ? AND type = 'JAMA' AND voided = 0 ORDER BY createdAtMs DESC LIMIT 1"
    // The flags request a read-only connection with no transaction, which is enough for a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the customer key. The type and voided filters are literals in the SQL, so this is
        // the only placeholder.
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        val _result: EntryEntity?
        if (_stmt.step()) {
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          // Same positional mapping as in forCustomer. Keep every copy of this constructor call in
          // step when EntryEntity changes.
          _result = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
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
   * Looks up one entry by transactionUuid, including voided rows and rows in every sync state.
   * Only the first row is read, and an unknown id returns null.
   */
  public override suspend fun get(id: String): EntryEntity? {
    val _sql: String = "SELECT * FROM entries WHERE transactionUuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // id is bound as text, so it must match the stored transactionUuid exactly, including
        // letter case.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        val _result: EntryEntity?
        if (_stmt.step()) {
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          _result = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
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
   * Like lastJama but for any entry type. It returns the newest non-voided entry for the customer,
   * or null when every entry is voided or none exist.
   */
  public override suspend fun lastEntry(key: String): EntryEntity? {
    val _sql: String = "SELECT * FROM entries WHERE customerKey = ? AND voided = 0 ORDER BY createdAtMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        val _result: EntryEntity?
        if (_stmt.step()) {
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          _result = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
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
   * One-shot read of up to 200 non-voided entries for a customer, newest first. Compare
   * forCustomer, which observes changes, keeps voided rows and allows 500.
   */
  public override suspend fun recent(key: String): List<EntryEntity> {
    val _sql: String = "SELECT * FROM entries WHERE customerKey = ? AND voided = 0 ORDER BY createdAtMs DESC LIMIT 200"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        // The list is created after the column lookups. It is returned as a MutableList viewed
        // through the List return type.
        val _result: MutableList<EntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EntryEntity
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          _item = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums non-voided amounts in the half-open window from <= createdAtMs < to, split by type.
   * 'UDHAR' rows feed the first total, 'JAMA' rows the second, and rows of any other type add 0 to
   * both. For from = 1000 and to = 2000, an entry at 1000 counts and one at 2000 does not. When no
   * row matches, SUM yields NULL, so both fields come back null. If rows match but none is
   * 'UDHAR', the first total is 0 instead.
   */
  public override suspend fun totalsNow(from: Long, to: Long): DayTotals {
    val _sql: String = "SELECT SUM(CASE WHEN type='UDHAR' THEN amount ELSE 0 END) AS udhar, SUM(CASE WHEN type='JAMA' THEN amount ELSE 0 END) AS jama FROM entries WHERE voided = 0 AND createdAtMs >= ? AND createdAtMs < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // from and to bind in that order to the >= and < placeholders. If to is not greater than
        // from, the window is empty and both totals are null.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        // The aggregate aliases have no table column to look up, so their positions are fixed by
        // the SELECT list: udhar first, jama second.
        val _columnIndexOfUdhar: Int = 0
        val _columnIndexOfJama: Int = 1
        val _result: DayTotals
        // An aggregate without GROUP BY returns one row even when nothing matches. step()
        // therefore returns true, and any nulls come from the SUMs themselves.
        if (_stmt.step()) {
          val _tmpUdhar: Long?
          if (_stmt.isNull(_columnIndexOfUdhar)) {
            _tmpUdhar = null
          } else {
            _tmpUdhar = _stmt.getLong(_columnIndexOfUdhar)
          }
          val _tmpJama: Long?
          if (_stmt.isNull(_columnIndexOfJama)) {
            _tmpJama = null
          } else {
            _tmpJama = _stmt.getLong(_columnIndexOfJama)
          }
          // Both totals are passed on as Long?, keeping the NULL-versus-0 distinction described
          // above for the caller.
          _result = DayTotals(_tmpUdhar,_tmpJama)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'tech.jaldaza.smartkhata.`data`.DayTotals'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit pending entries (syncState = 0), oldest first by createdAtMs. Voided
   * entries are included, since only syncState is filtered. In SQLite a negative limit means no
   * upper bound, and 0 returns an empty list.
   */
  public override suspend fun pending(limit: Int): List<EntryEntity> {
    val _sql: String = "SELECT * FROM entries WHERE syncState = 0 ORDER BY createdAtMs LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // limit is widened to Long for the LIMIT placeholder.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        val _result: MutableList<EntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EntryEntity
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          _item = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes how many rows have syncState = 0, recounting on every change to `entries`. Unlike
   * pendingDelta and pendingDeltas, voided rows are counted too.
   */
  public override fun pendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM entries WHERE syncState = 0"
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) yields one row, and its Long value is narrowed to Int.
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
   * Reads the same count as pendingCount once instead of observing it.
   */
  public override suspend fun pendingCountNow(): Int {
    val _sql: String = "SELECT COUNT(*) FROM entries WHERE syncState = 0"
    return performSuspending(__db, true, false) { _connection ->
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
   * Observes the count of rows with syncState = 2. After retryRejected moves those rows to 0, this
   * Flow re-emits 0 and pendingCount rises by the same number.
   */
  public override fun rejectedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM entries WHERE syncState = 2"
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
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
   * Net pending amount for one customer over entries that are pending (syncState = 0) and not
   * voided. 'UDHAR' amounts are added and every other type is subtracted. For example, pending
   * UDHAR 500 and JAMA 200 give 300, while JAMA 200 alone gives -200. COALESCE turns the NULL of
   * an empty sum into 0, so a customer with nothing pending gets 0.
   */
  public override suspend fun pendingDelta(key: String): Long {
    val _sql: String = "SELECT COALESCE(SUM(CASE WHEN type='UDHAR' THEN amount ELSE -amount END),0) FROM entries WHERE customerKey = ? AND syncState = 0 AND voided = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _result: Long
        // The single aggregate value is read from column 0.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes the same net sum as pendingDelta for every customer at once, one KeyDelta per
   * customerKey that has at least one pending, non-voided entry. Customers with nothing pending
   * are absent from the list rather than listed with 0. No COALESCE is needed, because each group
   * holds at least one row with a non-null amount.
   */
  public override fun pendingDeltas(): Flow<List<KeyDelta>> {
    val _sql: String =
        "SELECT customerKey AS k, SUM(CASE WHEN type='UDHAR' THEN amount ELSE -amount END) AS d FROM entries WHERE syncState = 0 AND voided = 0 GROUP BY customerKey"
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // k and d are the SELECT aliases, fixed at positions 0 and 1.
        val _columnIndexOfK: Int = 0
        val _columnIndexOfD: Int = 1
        val _result: MutableList<KeyDelta> = mutableListOf()
        while (_stmt.step()) {
          val _item: KeyDelta
          val _tmpK: String
          // customerKey is read with getText without a NULL check. Every row's customerKey was
          // bound as text by the insert, and rekey also binds it as text.
          _tmpK = _stmt.getText(_columnIndexOfK)
          val _tmpD: Long
          _tmpD = _stmt.getLong(_columnIndexOfD)
          _item = KeyDelta(_tmpK,_tmpD)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observed form of totalsNow, using the identical query and window rules. It re-emits whenever
   * `entries` changes, even when the change lies outside the window.
   */
  public override fun totals(from: Long, to: Long): Flow<DayTotals> {
    val _sql: String = "SELECT SUM(CASE WHEN type='UDHAR' THEN amount ELSE 0 END) AS udhar, SUM(CASE WHEN type='JAMA' THEN amount ELSE 0 END) AS jama FROM entries WHERE voided = 0 AND createdAtMs >= ? AND createdAtMs < ?"
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfUdhar: Int = 0
        val _columnIndexOfJama: Int = 1
        val _result: DayTotals
        if (_stmt.step()) {
          val _tmpUdhar: Long?
          if (_stmt.isNull(_columnIndexOfUdhar)) {
            _tmpUdhar = null
          } else {
            _tmpUdhar = _stmt.getLong(_columnIndexOfUdhar)
          }
          val _tmpJama: Long?
          if (_stmt.isNull(_columnIndexOfJama)) {
            _tmpJama = null
          } else {
            _tmpJama = _stmt.getLong(_columnIndexOfJama)
          }
          _result = DayTotals(_tmpUdhar,_tmpJama)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'tech.jaldaza.smartkhata.`data`.DayTotals'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds entries that still have a local photo path and already have a serverId, across all sync
   * states and including voided rows. Rows without a serverId are left out. An entry only appears
   * here once an upsert has stored its serverId.
   */
  public override suspend fun withPendingPhoto(): List<EntryEntity> {
    val _sql: String = "SELECT * FROM entries WHERE localPhotoPath IS NOT NULL AND serverId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTransactionUuid: Int = getColumnIndexOrThrow(_stmt, "transactionUuid")
        val _columnIndexOfCustomerKey: Int = getColumnIndexOrThrow(_stmt, "customerKey")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "originDeviceId")
        val _columnIndexOfVoided: Int = getColumnIndexOrThrow(_stmt, "voided")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfEntryMode: Int = getColumnIndexOrThrow(_stmt, "entryMode")
        val _columnIndexOfOtpToken: Int = getColumnIndexOrThrow(_stmt, "otpToken")
        val _columnIndexOfLocalPhotoPath: Int = getColumnIndexOrThrow(_stmt, "localPhotoPath")
        val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photoUrl")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "userName")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfCorrected: Int = getColumnIndexOrThrow(_stmt, "corrected")
        val _result: MutableList<EntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EntryEntity
          val _tmpTransactionUuid: String
          _tmpTransactionUuid = _stmt.getText(_columnIndexOfTransactionUuid)
          val _tmpCustomerKey: String
          _tmpCustomerKey = _stmt.getText(_columnIndexOfCustomerKey)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpVoided: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVoided).toInt()
          _tmpVoided = _tmp != 0
          val _tmpSyncState: Int
          _tmpSyncState = _stmt.getLong(_columnIndexOfSyncState).toInt()
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: String?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getText(_columnIndexOfCardId)
          }
          val _tmpEntryMode: String?
          if (_stmt.isNull(_columnIndexOfEntryMode)) {
            _tmpEntryMode = null
          } else {
            _tmpEntryMode = _stmt.getText(_columnIndexOfEntryMode)
          }
          val _tmpOtpToken: String?
          if (_stmt.isNull(_columnIndexOfOtpToken)) {
            _tmpOtpToken = null
          } else {
            _tmpOtpToken = _stmt.getText(_columnIndexOfOtpToken)
          }
          val _tmpLocalPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPhotoPath)) {
            _tmpLocalPhotoPath = null
          } else {
            _tmpLocalPhotoPath = _stmt.getText(_columnIndexOfLocalPhotoPath)
          }
          val _tmpPhotoUrl: String
          _tmpPhotoUrl = _stmt.getText(_columnIndexOfPhotoUrl)
          val _tmpUserName: String
          _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          val _tmpIsCorrection: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_1 != 0
          val _tmpCorrected: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCorrected).toInt()
          _tmpCorrected = _tmp_2 != 0
          _item = EntryEntity(_tmpTransactionUuid,_tmpCustomerKey,_tmpServerId,_tmpType,_tmpAmount,_tmpNote,_tmpCreatedAtMs,_tmpOriginDeviceId,_tmpVoided,_tmpSyncState,_tmpError,_tmpCardId,_tmpEntryMode,_tmpOtpToken,_tmpLocalPhotoPath,_tmpPhotoUrl,_tmpUserName,_tmpIsCorrection,_tmpCorrected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows with syncState = 1 whose createdAtMs lies strictly between 0 and before. Pending
   * (0) and rejected (2) rows are never removed here, and rows with createdAtMs of 0 or less are
   * kept. For before = 1000, a row at 999 is deleted, while rows at 1000 and at 0 stay.
   */
  public override suspend fun deleteSyncedBefore(before: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM entries WHERE syncState = 1 AND createdAtMs > 0 AND createdAtMs < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, before)
      // step() runs the DELETE. Its changed-row count is not read, so the method returns Unit.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every rejected row (syncState = 2) back to pending (0) and clears its error, returning
   * how many rows changed. A result of 0 means nothing was rejected. It runs in a write
   * transaction, and the watched Flows re-emit afterwards.
   */
  public override suspend fun retryRejected(): Int = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE entries SET syncState = 0, error = NULL WHERE syncState = 2"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      // getTotalChangedRows reads SQLite's changes() count for the most recent write on this
      // connection. It must follow step() directly, before any other write.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one entry only if it is still pending (syncState = 0) and returns the number of rows
   * deleted. A result of 0 means the id was unknown or the row had a syncState other than 0.
   */
  public override suspend fun deletePending(id: String): Int = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM entries WHERE transactionUuid = ? AND syncState = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Only the id is bound; the syncState condition is a literal in the SQL.
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the `entries` table in a write transaction. Every Flow here then re-emits, giving
   * empty lists, zero counts and null totals.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM entries"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every entry from customer key from to key to, whatever its type, voided flag or
   * syncState, and leaves syncState untouched. Entries already under to stay there, so the two
   * sets merge. Observed Flows for both keys re-emit.
   */
  public override suspend fun rekey(from: String, to: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE entries SET customerKey = ? WHERE customerKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Placeholder 1 is the new key in SET and placeholder 2 the old key in WHERE, so the
      // arguments bind in reverse of the parameter order.
      _stmt.bindText(_argIndex, to)
      _argIndex = 2
      _stmt.bindText(_argIndex, from)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the type converters this DAO needs. It is empty because every column maps to a String,
   * Long, Int or Boolean, all handled inline above.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
