/*
 * Copies device contacts into the repository, skipping those whose phone number already appears
 * among the stored contacts.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import com.selsavel.solienlac.data.ContactSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

suspend fun CoroutineScope.syncDeviceContacts(viewModel:MainScreenViewModel, context: Context) {
        val deviceContacts = ContactSyncManager().fetchDeviceContacts(context)
        // first() takes one snapshot of the stored list, so contacts stored after it are not seen
        // by the check.
        val existing = viewModel.repository.getAllContacts().first()
        val exist = existing.map { it.phone }
        val new = deviceContacts.filter { it.phone !in exist }
        // The inserts run in a child coroutine on the IO dispatcher, so this function returns
        // before they finish.
        launch(Dispatchers.IO) {
            new.forEach { viewModel.repository.insertContact(it) }
        }
    }
