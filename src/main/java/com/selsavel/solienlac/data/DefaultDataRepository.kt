package com.selsavel.solienlac.data

import com.selsavel.solienlac.ui.main.ContactsFilterFlow
import com.selsavel.solienlac.ui.main.removeAccents
import kotlinx.coroutines.flow.Flow

class DefaultDataRepository(private val contactDao: ContactDao) : DataRepository {
    override fun getAllContacts(): Flow<List<Contact>> = contactDao.getAllContacts()

    override fun searchContacts(query: String): Flow<List<Contact>> {
        val queryLower = query.trim().lowercase().split("\\s+".toRegex())
        return ContactsFilterFlow(contactDao.getAllContacts(), queryLower, queryLower.map(::removeAccents))
    }

    override fun getContactById(id: Int): Flow<Contact?> = contactDao.getContactById(id)
    override fun insertContact(contact: Contact): Long = contactDao.insertContact(contact)
    override fun insertContacts(contacts: List<Contact>) = contactDao.insertContacts(contacts)
    override fun updateContact(contact: Contact) = contactDao.updateContact(contact)
    override fun deleteContact(contact: Contact) = contactDao.deleteContact(contact)
    override fun deleteContacts(contacts: List<Contact>) = contactDao.deleteContacts(contacts)
    override fun clearAllContacts() = contactDao.clearAllContacts()
}
