package tech.jaldaza.smartkhata.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import javax.annotation.processing.Generated

import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDb_Impl : AppDb() {
  private val _customerDao: Lazy<CustomerDao> = lazy {
    CustomerDao_Impl(this)
  }

  private val _cardDao: Lazy<CardDao> = lazy {
    CardDao_Impl(this)
  }

  private val _entryDao: Lazy<EntryDao> = lazy {
    EntryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "68901a9b74a0de67c6de212dabda3a3d", "39d987fb972977ce85e74b44acf71694") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`clientUuid` TEXT NOT NULL, `serverId` TEXT, `name` TEXT NOT NULL, `mobile` TEXT NOT NULL, `photoUrl` TEXT NOT NULL, `localPhotoPath` TEXT, `udharLimit` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `serverBalance` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `syncState` INTEGER NOT NULL, `pendingCardUid` TEXT, `pendingQrCard` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `email` TEXT NOT NULL, `remindersEnabled` INTEGER NOT NULL, PRIMARY KEY(`clientUuid`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_customers_serverId` ON `customers` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_customers_name` ON `customers` (`name`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cards` (`id` TEXT NOT NULL, `customerServerId` TEXT NOT NULL, `uid` TEXT, `status` TEXT NOT NULL, `qrPayload` TEXT, `seq` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_uid` ON `cards` (`uid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_customerServerId` ON `cards` (`customerServerId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entries` (`transactionUuid` TEXT NOT NULL, `customerKey` TEXT NOT NULL, `serverId` TEXT, `type` TEXT NOT NULL, `amount` INTEGER NOT NULL, `note` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `originDeviceId` TEXT NOT NULL, `voided` INTEGER NOT NULL, `syncState` INTEGER NOT NULL, `error` TEXT, `cardId` TEXT, `entryMode` TEXT, `otpToken` TEXT, `localPhotoPath` TEXT, `photoUrl` TEXT NOT NULL, `userName` TEXT NOT NULL, `isCorrection` INTEGER NOT NULL, `corrected` INTEGER NOT NULL, PRIMARY KEY(`transactionUuid`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entries_customerKey` ON `entries` (`customerKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entries_syncState` ON `entries` (`syncState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entries_createdAtMs` ON `entries` (`createdAtMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_entries_serverId` ON `entries` (`serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '68901a9b74a0de67c6de212dabda3a3d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `cards`")
        connection.execSQL("DROP TABLE IF EXISTS `entries`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCustomers.put("clientUuid", TableInfo.Column("clientUuid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("mobile", TableInfo.Column("mobile", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("localPhotoPath", TableInfo.Column("localPhotoPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("udharLimit", TableInfo.Column("udharLimit", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("serverBalance", TableInfo.Column("serverBalance", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("syncState", TableInfo.Column("syncState", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("pendingCardUid", TableInfo.Column("pendingCardUid", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("pendingQrCard", TableInfo.Column("pendingQrCard", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("remindersEnabled", TableInfo.Column("remindersEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCustomers: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesCustomers.add(TableInfo.Index("index_customers_serverId", true,
            listOf("serverId"), listOf("ASC")))
        _indicesCustomers.add(TableInfo.Index("index_customers_name", false, listOf("name"),
            listOf("ASC")))
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers,
            _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = TableInfo.read(connection, "customers")
        if (!_infoCustomers.equals(_existingCustomers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customers(tech.jaldaza.smartkhata.data.CustomerEntity).
              | Expected:
              |""".trimMargin() + _infoCustomers + """
              |
              | Found:
              |""".trimMargin() + _existingCustomers)
        }
        val _columnsCards: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCards.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("customerServerId", TableInfo.Column("customerServerId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("uid", TableInfo.Column("uid", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("qrPayload", TableInfo.Column("qrPayload", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCards: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCards: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesCards.add(TableInfo.Index("index_cards_uid", false, listOf("uid"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_customerServerId", false,
            listOf("customerServerId"), listOf("ASC")))
        val _infoCards: TableInfo = TableInfo("cards", _columnsCards, _foreignKeysCards,
            _indicesCards)
        val _existingCards: TableInfo = TableInfo.read(connection, "cards")
        if (!_infoCards.equals(_existingCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cards(tech.jaldaza.smartkhata.data.CardEntity).
              | Expected:
              |""".trimMargin() + _infoCards + """
              |
              | Found:
              |""".trimMargin() + _existingCards)
        }
        val _columnsEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEntries.put("transactionUuid", TableInfo.Column("transactionUuid", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("customerKey", TableInfo.Column("customerKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("originDeviceId", TableInfo.Column("originDeviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("voided", TableInfo.Column("voided", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("syncState", TableInfo.Column("syncState", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("cardId", TableInfo.Column("cardId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("entryMode", TableInfo.Column("entryMode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("otpToken", TableInfo.Column("otpToken", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("localPhotoPath", TableInfo.Column("localPhotoPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("photoUrl", TableInfo.Column("photoUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("userName", TableInfo.Column("userName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("isCorrection", TableInfo.Column("isCorrection", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("corrected", TableInfo.Column("corrected", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntries: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesEntries: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesEntries.add(TableInfo.Index("index_entries_customerKey", false,
            listOf("customerKey"), listOf("ASC")))
        _indicesEntries.add(TableInfo.Index("index_entries_syncState", false, listOf("syncState"),
            listOf("ASC")))
        _indicesEntries.add(TableInfo.Index("index_entries_createdAtMs", false, listOf("createdAtMs"),
            listOf("ASC")))
        _indicesEntries.add(TableInfo.Index("index_entries_serverId", false, listOf("serverId"),
            listOf("ASC")))
        val _infoEntries: TableInfo = TableInfo("entries", _columnsEntries, _foreignKeysEntries,
            _indicesEntries)
        val _existingEntries: TableInfo = TableInfo.read(connection, "entries")
        if (!_infoEntries.equals(_existingEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |entries(tech.jaldaza.smartkhata.data.EntryEntity).
              | Expected:
              |""".trimMargin() + _infoEntries + """
              |
              | Found:
              |""".trimMargin() + _existingEntries)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "customers", "cards", "entries")
  }

  public override fun clearAllTables() {
    super.performClear(false, "customers", "cards", "entries")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _typeConvertersMap.put(CustomerDao::class, CustomerDao_Impl.requiredConverters)
    _typeConvertersMap.put(CardDao::class, CardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EntryDao::class, EntryDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  public override fun customers(): CustomerDao = _customerDao.value

  public override fun cards(): CardDao = _cardDao.value

  public override fun entries(): EntryDao = _entryDao.value
}
