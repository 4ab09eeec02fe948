// Stand-in for the device's call log (authority call_log) under Robolectric: an in-memory SQLite table of CallLog.Calls.
package com.selsavel.solienlac.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

class CallLogProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("calls", null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = db.delete("calls", selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update("calls", values, selection, selectionArgs)

    /**
     * Gives the directory type for every URI. Android's call log gives the item type for a single
     * call's URI, and it also applies the id in such a URI, which the methods here ignore.
     */
    override fun getType(uri: Uri): String = CallLog.Calls.CONTENT_TYPE

    companion object {
        fun register(): CallLogProviderStub = Robolectric.setupContentProvider(CallLogProviderStub::class.java, CallLog.AUTHORITY)
    }
}
