package com.selsavel.solienlac.data

import android.content.Context

class ContactSyncManager {
    fun fetchDeviceContacts(context: Context): List<Contact> = emptyList()
}
