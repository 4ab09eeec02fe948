package com.selsavel.solienlac

import android.Manifest
import android.app.Application
import android.content.ContentProviderOperation
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.core.content.ContextCompat
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.data.ContactSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class SoLienLacApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Without WRITE_CONTACTS, or without a phone, nothing is written. The device copy that carries
     * the app id (RawContacts.SOURCE_ID) gets the contact's name, phone and e-mail; without one, the
     * device contact that PhoneLookup finds for the phone gets its name and e-mail; with none found,
     * a new device contact, carrying the app id, is added.
     */
    fun writeContactToDevice(contact: Contact) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED || contact.phone.isBlank()) return
        try {
            val ownRawId = findOwnRawContactId(contact.id)
            val rawId = ownRawId ?: findRawContactId(contact.phone)
            val replaced = listOfNotNull(StructuredName.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE.takeIf { ownRawId != null })
            val ops = arrayListOf<ContentProviderOperation>()
            if (rawId == null) {
                ops += ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .withValue(RawContacts.SOURCE_ID, contact.id.takeIf { it != 0 }?.toString())
                    .build()
            } else {
                // Name and e-mail are replaced; the phone too on the app's own copy (one found by the phone carries it).
                ops += ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(
                        "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} IN (${replaced.joinToString { "?" }})",
                        arrayOf(rawId.toString()) + replaced
                    )
                    .build()
            }
            fun dataRow(mimeType: String, vararg values: Pair<String, Any>) =
                ContentProviderOperation.newInsert(Data.CONTENT_URI).apply {
                    // Back reference 0 is the raw contact inserted first in this batch.
                    if (rawId == null) withValueBackReference(Data.RAW_CONTACT_ID, 0) else withValue(Data.RAW_CONTACT_ID, rawId)
                    withValue(Data.MIMETYPE, mimeType)
                    values.forEach { (key, value) -> withValue(key, value) }
                }.build()
            ops += dataRow(
                StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME to contact.displayName,
                StructuredName.GIVEN_NAME to contact.name,
                StructuredName.FAMILY_NAME to contact.lastName
            )
            if (rawId == null || ownRawId != null) {
                ops += dataRow(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to contact.phone, Phone.TYPE to Phone.TYPE_MOBILE)
            }
            if (contact.email.isNotBlank()) {
                ops += dataRow(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to contact.email, Email.TYPE to Email.TYPE_HOME)
            }
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The device copy that writeContactToDevice added for this app id; none for an unsaved contact.
    private fun findOwnRawContactId(id: Int): Long? = if (id == 0) null else
        contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), "${RawContacts.SOURCE_ID} = ?", arrayOf(id.toString()), null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    // Finds the device contact as deleteContact does, then its raw contact through the data rows.
    private fun findRawContactId(phone: String): Long? {
        val lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        val contactId = contentResolver.query(lookupUri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: return null
        return contentResolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID), "${Data.CONTACT_ID} = ?", arrayOf(contactId), null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    // Device contacts whose phone the app lacks are stored in the app, as syncDeviceContacts does.
    suspend fun syncFromDeviceToApp() = withContext(Dispatchers.IO) {
        val dao = AppDatabase.getDatabase(this@SoLienLacApp).contactDao()
        val inApp = dao.getAllContacts().first().map { it.phone }
        ContactSyncManager().fetchDeviceContacts(this@SoLienLacApp).filter { it.phone !in inApp }.forEach { dao.insertContact(it) }
    }

    // App contacts whose phone the device lacks are written to it, the own card excepted.
    suspend fun syncToDeviceFromApp() = withContext(Dispatchers.IO) {
        val onDevice = ContactSyncManager().fetchDeviceContacts(this@SoLienLacApp).map { it.phone }
        AppDatabase.getDatabase(this@SoLienLacApp).contactDao().getAllContacts().first()
            .filter { !it.isMe && it.phone !in onDevice }
            .forEach { writeContactToDevice(it) }
    }

    companion object {
        lateinit var instance: SoLienLacApp
            private set
    }
}
