/*
 * Declares the Room database over the customers, cards and entries tables and opens it through
 * create, which targets the "smartkhata.db" file and registers M1_2. With that migration, a
 * version-1 file is upgraded in place, keeping its rows, before Room checks its schema against the
 * entities. Each DAO accessor returns the implementation Room generates for that interface.
 */
package tech.jaldaza.smartkhata.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Single offline database holding customers, cards and ledger entries.
 */
@Database(
    version = 2,
    entities = [CustomerEntity::class, CardEntity::class, EntryEntity::class],
)
abstract class AppDb : RoomDatabase() {
    abstract fun customers(): CustomerDao
    abstract fun cards(): CardDao
    abstract fun entries(): EntryDao

    companion object {
        fun create(context: Context): AppDb =
            Room.databaseBuilder(context, AppDb::class.java, "smartkhata.db")
                // v1→v2: add the new customer/entry columns. Non-destructive (keeps offline
                // ledger data). ADD COLUMN with a non-null DEFAULT so existing rows backfill.
                .addMigrations(M1_2)
                .build()

        val M1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // [customers]: non-null DEFAULT so SQLite backfills existing rows.
                db.execSQL("ALTER TABLE customers ADD COLUMN email TEXT NOT NULL DEFAULT ''")
                // A default of 1 turns reminders on for every customer that existed before the
                // upgrade.
                db.execSQL("ALTER TABLE customers ADD COLUMN remindersEnabled INTEGER NOT NULL DEFAULT 1")
                // [entries]: nullable columns backfill with null; non-null ones carry a DEFAULT.
                for (c in listOf(
                    "cardId TEXT",
                    "entryMode TEXT",
                    "otpToken TEXT",
                    "localPhotoPath TEXT",
                    "photoUrl TEXT NOT NULL DEFAULT ''",
                    "userName TEXT NOT NULL DEFAULT ''",
                    "isCorrection INTEGER NOT NULL DEFAULT 0",
                    "corrected INTEGER NOT NULL DEFAULT 0",
                )) {
                    // Each pass appends one column definition. The resulting columns, their types
                    // and their nullability must match the entity, or Room's schema check after
                    // migrating rejects the database.
                    db.execSQL("ALTER TABLE entries ADD COLUMN $c")
                }
            }
        }
    }
}
