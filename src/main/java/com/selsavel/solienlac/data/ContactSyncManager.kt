package com.selsavel.solienlac.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat

class ContactSyncManager {
    /**
     * One Contact per phone row of the device. The display name is split at its last space, as
     * the vCard restore splits FN: "Nguyen Van An" gives lastName "Nguyen Van" and name "An".
     */
    fun fetchDeviceContacts(context: Context): List<Contact> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        val list = mutableListOf<Contact>()
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val fullName = cursor.getString(0) ?: ""
                val phone = cursor.getString(1) ?: ""
                list.add(Contact(name = fullName.substringAfterLast(" "), lastName = fullName.substringBeforeLast(" ", ""), phone = phone))
            }
        }
        return list
    }
}
