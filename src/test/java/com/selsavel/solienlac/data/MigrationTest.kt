/*
 * Builds a version-4 database file by hand, then lets AppDatabase open it and checks that a stored
 * contact survives the migrations with its old values intact and the later fields at their
 * defaults.
 */
package com.selsavel.solienlac.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun version4OpensAtVersion8KeepingRows() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Uses the same file name that AppDatabase opens. The directories are created first
        // because the databases folder may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("solienlac_database").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE call_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, contactId INTEGER, name TEXT NOT NULL, phone TEXT NOT NULL, type TEXT NOT NULL, timestamp INTEGER NOT NULL, duration INTEGER NOT NULL, blockReason TEXT NOT NULL)")
            db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, phone TEXT NOT NULL, otherPhones TEXT NOT NULL, email TEXT NOT NULL, address TEXT NOT NULL, note TEXT NOT NULL, avatarUri TEXT NOT NULL, isFavorite INTEGER NOT NULL, category TEXT NOT NULL, facebook TEXT NOT NULL, zalo TEXT NOT NULL, tiktok TEXT NOT NULL, bankName TEXT NOT NULL, bankAccount TEXT NOT NULL, bankAccountName TEXT NOT NULL, isBlocked INTEGER NOT NULL, isMe INTEGER NOT NULL)")
            db.execSQL("INSERT INTO contacts VALUES (7, 'An', '0901234567', '', '', '', 'cũ', '', 1, 'Bạn', '', '', '', '', '', '', 0, 0)")
            // Room reads this user version and migrates upward from 4 when it opens the file.
            db.version = 4
        }
        // Clears the cached INSTANCE through reflection, so that getDatabase has to open the file
        // written above rather than return an instance that is already open.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val contact = runBlocking { AppDatabase.getDatabase(context).contactDao().getContactById(7).first() }
        // The fields set here come from the old row; every field added later must hold its default
        // value.
        assertEquals(Contact(id = 7, name = "An", phone = "0901234567", note = "cũ", isFavorite = true, category = "Bạn"), contact)
    }
}
