// Stand-in for the device's contacts provider (authority com.android.contacts): raw contacts and data rows in SQLite, one contact per raw contact.
package com.selsavel.solienlac.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW)
        addURI(ContactsContract.AUTHORITY, "data", DATA)
        addURI(ContactsContract.AUTHORITY, "data/phones", PHONES)
        addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP)
        addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, sourceid TEXT)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)")
        // display_name is just the name row's DATA1. Android's provider works out a display name
        // from the name's parts and falls back to other data when a contact has no name.
        db.execSQL(
            "CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, (SELECT n.data1 FROM data n " +
                "WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') AS display_name FROM data"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        when (matcher.match(uri)) {
            RAW -> db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder)
            DATA -> db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder)
            PHONES -> db.query(
                "view_data", projection, "mimetype = ?" + (selection?.let { " AND ($it)" } ?: ""),
                arrayOf(Phone.CONTENT_ITEM_TYPE) + (selectionArgs ?: emptyArray()), null, null, sortOrder
            )
            LOOKUP -> {
                val columns = projection ?: arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER)
                val result = MatrixCursor(columns)
                db.rawQuery("SELECT contact_id AS _id, display_name, data1 AS number FROM view_data WHERE mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE)).use { c ->
                    while (c.moveToNext()) {
                        // Requires the two normalised numbers to be exactly equal. Android's phone
                        // lookup also matches numbers that differ in a prefix, comparing only
                        // their trailing digits.
                        if (PhoneNumberUtils.normalizeNumber(c.getString(2)) == PhoneNumberUtils.normalizeNumber(uri.lastPathSegment)) {
                            result.addRow(columns.map { c.getString(c.getColumnIndexOrThrow(it)) })
                        }
                    }
                }
                result
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri = when (matcher.match(uri)) {
        RAW -> ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_name", values))
        DATA -> ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, values))
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        if (matcher.match(uri) == DATA) db.update("data", values, selection, selectionArgs) else throw IllegalArgumentException("Unknown URI $uri")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = when (matcher.match(uri)) {
        DATA -> db.delete("data", selection, selectionArgs)
        CONTACT -> {
            val id = arrayOf(uri.lastPathSegment!!)
            db.delete("data", "raw_contact_id = ?", id)
            db.delete("raw_contacts", "_id = ?", id)
        }
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /**
     * Always null in this stub. Android's contacts provider returns a MIME type for each of these
     * URIs.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private const val RAW = 1
        private const val DATA = 2
        private const val PHONES = 3
        private const val LOOKUP = 4
        private const val CONTACT = 5

        /** Registers a fresh, empty provider for the authority com.android.contacts. */
        fun register(): ContactsProviderStub = Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    }
}
