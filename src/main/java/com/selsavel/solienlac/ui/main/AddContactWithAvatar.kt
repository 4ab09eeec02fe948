/*
 * Inserts the contact through the model's repository, first filling an empty avatarUri with the
 * model's Zalo avatar lookup by phone when that lookup returns non-null.
 */
package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact

internal suspend fun addContactWithAvatar(contact: Contact, model: MainScreenViewModel) {
    var finalContact = contact
    if (contact.avatarUri.isEmpty()) {
        val zaloAvatar = model.fetchZaloAvatar(contact.phone)
        if (zaloAvatar != null) {
            finalContact = contact.copy(avatarUri = zaloAvatar)
        }
    }
    model.repository.insertContact(finalContact)
}
