package com.selsavel.solienlac.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getAllContacts(): Flow<List<Contact>>
    fun searchContacts(query: String): Flow<List<Contact>>
    fun getContactById(id: Int): Flow<Contact?>
    fun insertContact(contact: Contact): Long
    fun insertContacts(contacts: List<Contact>)
    fun updateContact(contact: Contact)
    fun deleteContact(contact: Contact)
    fun deleteContacts(contacts: List<Contact>)
    fun clearAllContacts()
}
