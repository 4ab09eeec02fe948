/*
 * Defines the Room database for the CallHistory and Contact tables at schema version 8, and hands
 * out one shared instance through getDatabase. Upgrades from versions 4 through 7 run the listed
 * migrations in sequence. Each migration adds one text column to contacts. Upgrades from any other
 * version have no migration path, so Room rebuilds the tables from scratch.
 */
package com.selsavel.solienlac.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [CallHistory::class, Contact::class], version = 8, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun contactDao(): ContactDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read INSTANCE
         * without taking it.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The NOT NULL column gets a '' default so that existing rows have a value. For example, a
         * version-5 database runs 5→6, then 6→7, then 7→8.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN banksJson TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN lastName TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN gender TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN socialMediaJson TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * The first call builds the database and caches it. Using applicationContext keeps the
         * singleton from holding an Activity.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "solienlac_database"
                )
                .addMigrations(MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
