/*
 * Holds the state and actions behind the main screen: a contact list filtered by a search query, a
 * call history merged from the app database and the system call log, multi-select, block settings,
 * custom groups, vCard import and export, a backup and restore kept in shared preferences, and
 * call placement. Reads come through StateFlows built on repository flows with stateIn, so they
 * run only while collected and start out empty or null. Writes launch coroutines on viewModelScope
 * with Dispatchers.IO, and many of them also change device contacts, through the ContentResolver
 * or SoLienLacApp.instance. Some actions read contacts.value, which holds only the currently
 * searched list; others take repository.getAllContacts().first() for every stored contact.
 */
package com.selsavel.solienlac.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selsavel.solienlac.SoLienLacApp
import com.selsavel.solienlac.data.BlockCheckResult
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.BlockSettings
import com.selsavel.solienlac.data.CallHistory
import com.selsavel.solienlac.data.CallHistoryDao
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.data.DataRepository
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.property.Address
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor context is kept for the whole lifetime of the view model and used by
 * preferences, the call log and toasts. Several methods take their own context parameter, which
 * shadows it inside those methods.
 */
class MainScreenViewModel(
    internal val repository: DataRepository,
    private val callHistoryDao: CallHistoryDao,
    private val blockManager: BlockManager,
    private val context: Context
) : ViewModel() {

    /**
     * Compose state, so composables that read it recompose when it is assigned.
     */
    var dialpadNumber by mutableStateOf("")
    
    // Selection mode state
    val selectedContactIds = MutableStateFlow<Set<Int>>(emptySet())
    
    /**
     * The old set is replaced by a new one rather than changed in place. StateFlow emits only when
     * the new value differs by equality, so editing the same set would reach no collector.
     * Example: {3} with id 5 gives {3, 5}; toggling 5 again gives {3}.
     */
    fun toggleSelection(contactId: Int) {
        val current = selectedContactIds.value
        if (current.contains(contactId)) {
            selectedContactIds.value = current - contactId
        } else {
            selectedContactIds.value = current + contactId
        }
    }

    /**
     * Called at the end of the bulk delete and the share, so the UI leaves selection mode after
     * either one.
     */
    fun clearSelection() {
        selectedContactIds.value = emptySet()
    }

    /**
     * Builds vCard 3.0 text with one BEGIN/END block per contact, in list order. Standard
     * properties come first, then X-SLL-* lines that the text import reads back. Example: lastName
     * "Le" and name "An" give "N:Le;An;;;", and the FN line carries displayName.
     */
    private fun buildVcfString(contactsList: List<Contact>): String = buildString {
        for (contact in contactsList) {
            appendLine("BEGIN:VCARD")
            appendLine("VERSION:3.0")
            appendLine("N:${contact.lastName};${contact.name};;;")
            appendLine("FN:${contact.displayName}")
            // Optional properties are left out when blank, so an empty field writes no line at all
            // rather than an empty value.
            if (contact.phone.isNotBlank()) appendLine("TEL;TYPE=CELL:${contact.phone}")
            if (contact.email.isNotBlank()) appendLine("EMAIL:${contact.email}")
            // Turning each newline into a literal backslash-n keeps the note on one content line.
            // Without it, the next line of the note would be read as a new property.
            if (contact.note.isNotBlank()) appendLine("NOTE:${contact.note.replace("\n", "\\n")}")
            // ADR has seven components, and the address text goes into the third one, street, with
            // its semicolons and newlines escaped like the note's.
            if (contact.address.isNotBlank()) appendLine("ADR:;;${contact.address.replace(";", "\\;").replace("\n", "\\n")};;;;")
            // Extended lines share the X-SLL- prefix, which importContactsFromVcf looks up as the
            // second name after the X-* form.
            if (contact.avatarUri.isNotBlank()) appendLine("X-SLL-AVATAR:${contact.avatarUri}")
            if (contact.isFavorite) appendLine("X-SLL-FAVORITE:true")
            // The line is written only when the category is not "Khác". The importer falls back to
            // "Khác" when the property is absent, so that value still comes back unchanged.
            if (contact.category != "Khác") appendLine("X-SLL-CATEGORY:${contact.category}")
            if (contact.otherPhones.isNotBlank()) appendLine("X-SLL-OTHERPHONES:${contact.otherPhones}")
            if (contact.facebook.isNotBlank()) appendLine("X-SLL-FACEBOOK:${contact.facebook}")
            if (contact.zalo.isNotBlank()) appendLine("X-SLL-ZALO:${contact.zalo}")
            if (contact.tiktok.isNotBlank()) appendLine("X-SLL-TIKTOK:${contact.tiktok}")
            if (contact.bankName.isNotBlank()) appendLine("X-SLL-BANKNAME:${contact.bankName}")
            if (contact.bankAccount.isNotBlank()) appendLine("X-SLL-BANKACCOUNT:${contact.bankAccount}")
            if (contact.bankAccountName.isNotBlank()) appendLine("X-SLL-BANKACCOUNTNAME:${contact.bankAccountName}")
            // Boolean flags are written only when true. On import, X-SLL-BLOCKED and
            // X-SLL-FAVORITE are read as false when missing.
            if (contact.isBlocked) appendLine("X-SLL-BLOCKED:true")
            if (contact.isMe) appendLine("X-SLL-ME:true")
            if (contact.banksJson.isNotBlank()) appendLine("X-SLL-BANKSJSON:${contact.banksJson}")
            if (contact.gender.isNotBlank()) appendLine("X-SLL-GENDER:${contact.gender}")
            appendLine("END:VCARD")
        }
    }

    /**
     * Works on contacts.value, which holds only the contacts that match the current search. A
     * selected id that is filtered out is not deleted, yet the selection is cleared anyway. When
     * nothing qualifies, the method returns early and keeps the selection.
     */
    fun deleteSelectedContacts(context: Context) {
        val ids = selectedContactIds.value
        // The user's own card (isMe) is never part of a bulk delete.
        val toDelete = contacts.value.filter { it.id in ids && !it.isMe }
        if (toDelete.isEmpty()) return
        
        // The app database is changed first. The device-side delete runs only when WRITE_CONTACTS
        // is granted, and the database delete happens either way.
        viewModelScope.launch(Dispatchers.IO) {
            // Delete from database
            repository.deleteContacts(toDelete)
            
            // Delete from device contacts
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // Each contact is looked up by phone number through PhoneLookup, and only the
                // first device contact that matches is deleted. An exception stops the rest of the
                // loop, but database rows already removed stay removed.
                try {
                    for (contact in toDelete) {
                        val uri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(contact.phone)
                        )
                        context.contentResolver.query(
                            uri,
                            arrayOf(ContactsContract.PhoneLookup._ID),
                            null,
                            null,
                            null
                        )?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                                // The lookup _ID is the aggregate contact id, so deleting by
                                // Contacts.CONTENT_URI plus that id removes the whole device
                                // contact.
                                val deleteUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                                context.contentResolver.delete(deleteUri, null, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Runs whether or not the device delete was allowed or failed.
            clearSelection()
        }
    }

    /**
     * Like the delete, this shares only selected contacts that are in the current searched list.
     * The vCard goes to a fixed file in the cache directory, which each share overwrites, and is
     * offered through a chooser.
     */
    fun shareSelectedContacts(context: Context) {
        val ids = selectedContactIds.value
        val toShare = contacts.value.filter { it.id in ids }
        if (toShare.isEmpty()) return
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Compile VCF text
                val vcfContent = buildVcfString(toShare)
                
                // mkdirs returns false when the folder already exists; the result is ignored
                // because writeText below fails anyway if the folder is missing.
                val sharedDir = File(context.cacheDir, "shared_contacts")
                sharedDir.mkdirs()
                val vcfFile = File(sharedDir, "danhba.vcf")
                vcfFile.writeText(vcfContent)
                
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority covers the cache path. That exception ends in the error toast below.
                val contentUri = FileProvider.getUriForFile(
                    context,
                    "com.selsavel.solienlac.provider",
                    vcfFile
                )
                
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI,
                // which it could not read otherwise.
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/x-vcard"
                    putExtra(Intent.EXTRA_STREAM, contentUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                
                // Starting the activity and changing selection state happen on the main thread;
                // the file work before this stays on IO.
                withContext(Dispatchers.Main) {
                    context.startActivity(Intent.createChooser(sendIntent, "Chia sẻ danh bạ qua:"))
                    clearSelection()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // The selection is not cleared on failure, so the user can try again.
                    Toast.makeText(context, "Lỗi khi chia sẻ danh bạ", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Compose state that the screen reads; nothing in this class changes it.
     */
    var isCalculatorMode by mutableStateOf(false)
    
    /**
     * Only onSearchQueryChange writes it, and each change re-runs the contacts pipeline.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * flatMapLatest cancels the repository flow for the old query when a new one arrives, so
     * results from a stale query can't overwrite newer ones. A blank query, including spaces only,
     * lists every contact. The value is emptyList() until the first emission and while nothing
     * collects, so the selection actions above see an empty list unless the screen is observing.
     * The descending sort is stable: isMe comes first and the rest keep repository order.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val contacts: StateFlow<List<Contact>> = _searchQuery
        .flatMapLatest { query ->
            if (query.isBlank()) {
                repository.getAllContacts()
            } else {
                repository.searchContacts(query)
            }
        }
        // Keep the user's own card first
        .map { list -> list.sortedByDescending { it.isMe } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * combine waits until both sources have emitted once, then emits again whenever either one
     * does. distinctBy keeps the first entry for each phone, timestamp and type. Since database
     * rows come first, a database record wins over the same call from the system log. Example:
     * both hold 0901 at 1700 as missed, and only the database one stays. The result is sorted
     * newest first.
     */
    val callHistory: StateFlow<List<CallHistory>> = combine(
        callHistoryDao.getAllHistory(),
        flow {
            // The loop ends only when the collecting coroutine is cancelled, which WhileSubscribed
            // does 5 seconds after the last subscriber leaves.
            while (true) {
                emit(getSystemCallHistory())
                delay(5000) // poll every 5 seconds
            }
        }
    ) { dbHistory, systemHistory ->
        // Merge and sort descending by date
        dbHistory.toMutableList().apply {
            // The order of addAll matters for the distinctBy below.
            addAll(systemHistory)
        }.distinctBy { "${it.phone}_${it.timestamp}_${it.type}" }
            .sortedByDescending { it.timestamp }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Runs once per view model. It reads one snapshot of all contacts and, if none is marked isMe,
     * creates the own card from old profile preferences. If another writer adds such a card in
     * between, both are kept.
     */
    init {
        // Make sure the user's own contact card exists
        viewModelScope.launch(Dispatchers.IO) {
            val all = repository.getAllContacts().first()
            if (all.none { it.isMe }) {
                val prefs = context.getSharedPreferences("my_profile_prefs", Context.MODE_PRIVATE)
                // The default covers a missing key, and the elvis covers a null stored under the
                // key.
                val oldName = prefs.getString("name", "Tôi") ?: "Tôi"
                val oldPhone = prefs.getString("phone", "Thêm số điện thoại") ?: "Thêm số điện thoại"
                repository.insertContact(
                    Contact(
                        name = oldName,
                        phone = oldPhone,
                        isMe = true
                    )
                )
            }
        }
    }

    /**
     * Returns an empty list when READ_CALL_LOG is not granted. Otherwise it returns at most 100 of
     * the newest system call log rows, ordered by DATE DESC, as CallHistory objects. Called every
     * 5 seconds while callHistory is collected.
     */
    private suspend fun getSystemCallHistory(): List<CallHistory> = withContext(Dispatchers.IO) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return@withContext emptyList()
        }
        val list = mutableListOf<CallHistory>()
        try {
            val projection = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
            )
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                CallLog.Calls.DATE + " DESC"
            )?.use { cursor ->
                val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                // The column indexes are looked up once, outside the row loop.
                val nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)
                val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
                val durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION)

                var count = 0
                // The count check stops the loop after 100 rows; the query itself has no limit.
                while (cursor.moveToNext() && count < 100) {
                    val number = cursor.getString(numberIndex) ?: ""
                    // When the call log has no cached name, the number is shown as the name.
                    val name = cursor.getString(nameIndex) ?: number
                    val typeNum = cursor.getInt(typeIndex)
                    val date = cursor.getLong(dateIndex)
                    val duration = cursor.getInt(durationIndex)

                    // Several system types fold into the app's three labels: REJECTED_TYPE counts
                    // as "missed", and any type not listed counts as "incoming".
                    val type = when (typeNum) {
                        CallLog.Calls.INCOMING_TYPE -> "incoming"
                        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                        CallLog.Calls.MISSED_TYPE -> "missed"
                        CallLog.Calls.REJECTED_TYPE -> "missed"
                        CallLog.Calls.BLOCKED_TYPE -> "blocked"
                        else -> "incoming"
                    }

                    list.add(
                        CallHistory(
                            phone = number,
                            name = name,
                            type = type,
                            timestamp = date,
                            duration = duration
                        )
                    )
                    count++
                }
            }
        } catch (e: Exception) {
            // On an exception the rows read so far are still returned, not an empty list.
            e.printStackTrace()
        }
        list
    }

    // Block Settings State
    private val _blockSettings = MutableStateFlow(blockManager.getSettings())
    val blockSettings: StateFlow<BlockSettings> = _blockSettings

    /**
     * Saves first, then publishes. _blockSettings is read from blockManager only once, at
     * construction, so it reflects only what passes through this method.
     */
    fun updateBlockSettings(settings: BlockSettings) {
        blockManager.saveSettings(settings)
        _blockSettings.value = settings
    }

    /**
     * The list passed in is every stored contact, whatever the search.
     */
    suspend fun checkShouldBlock(phone: String): BlockCheckResult {
        // A single snapshot from the repository, so the search query does not limit which contacts
        // the check sees.
        return blockManager.checkShouldBlock(phone, repository.getAllContacts().first())
    }

    // USSD result notification text
    var ussdResult by mutableStateOf<String?>(null)

    // Optional prefilled contact for adding/editing screen navigation
    var prefilledContact: Contact? = null
    
    /**
     * Setting the value drives the flatMapLatest in contacts. Setting the same string again emits
     * nothing.
     */
    fun onSearchQueryChange(query: String) {
        _searchQuery.value = query
    }

    /**
     * Every call builds a new StateFlow in viewModelScope, which is null until the repository flow
     * first emits. Callers should keep the returned flow rather than call this again on every
     * recomposition.
     */
    fun getContactById(id: Int): StateFlow<Contact?> {
        return repository.getContactById(id).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    }

    /**
     * Moves the avatar request onto IO. A null result makes addContact and updateContact keep the
     * contact's avatar as it is.
     */
    internal suspend fun fetchZaloAvatar(phone: String): String? = withContext(Dispatchers.IO) {
        requestZaloAvatar(phone)
    }

    /**
     * The avatar is looked up only when the contact has no avatar and does have a phone number.
     * insertContact returns the new row id as a Long. It is narrowed to Int and copied in, so the
     * device write carries the stored id rather than the one passed in.
     */
    fun addContact(contact: Contact) {
        viewModelScope.launch(Dispatchers.IO) {
            val finalContact = if (contact.avatarUri.isBlank() && contact.phone.isNotBlank()) {
                val avatarUrl = fetchZaloAvatar(contact.phone)
                if (avatarUrl != null) {
                    contact.copy(avatarUri = avatarUrl)
                } else {
                    contact
                }
            } else {
                contact
            }
            
            val id = repository.insertContact(finalContact)
            val finalContactWithId = finalContact.copy(id = id.toInt())
            SoLienLacApp.instance.writeContactToDevice(finalContactWithId)
            // Cleared from the IO coroutine once saving is done, so a screen reading it afterwards
            // starts empty.
            prefilledContact = null
        }
    }

    /**
     * Same avatar rule as addContact. The contact keeps its own id, so the repository updates the
     * existing row.
     */
    fun updateContact(contact: Contact) {
        viewModelScope.launch(Dispatchers.IO) {
            val finalContact = if (contact.avatarUri.isBlank() && contact.phone.isNotBlank()) {
                val avatarUrl = fetchZaloAvatar(contact.phone)
                if (avatarUrl != null) {
                    contact.copy(avatarUri = avatarUrl)
                } else {
                    contact
                }
            } else {
                contact
            }

            repository.updateContact(finalContact)
            SoLienLacApp.instance.writeContactToDevice(finalContact)
            prefilledContact = null
        }
    }

    /**
     * Removes a single contact from the database and then, with WRITE_CONTACTS, from the device by
     * phone lookup. Unlike the bulk delete, it has no isMe guard and does not touch the selection.
     */
    fun deleteContact(context: Context, contact: Contact) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteContact(contact)
            
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                try {
                    val uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(contact.phone)
                    )
                    context.contentResolver.query(
                        uri,
                        arrayOf(ContactsContract.PhoneLookup._ID),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                            val deleteUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                            context.contentResolver.delete(deleteUri, null, null)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Writes back every field of the contact passed in, with only isFavorite flipped.
     */
    fun toggleFavorite(contact: Contact) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateContact(contact.copy(isFavorite = !contact.isFavorite))
        }
    }

    /**
     * Works like toggleFavorite, with isBlocked flipped instead.
     */
    fun toggleBlock(contact: Contact) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.updateContact(contact.copy(isBlocked = !contact.isBlocked))
        }
    }

    /**
     * Inserts on IO; the database flow inside callHistory then emits the new row.
     */
    fun addCallHistory(history: CallHistory) {
        viewModelScope.launch(Dispatchers.IO) {
            callHistoryDao.insertHistory(history)
        }
    }

    /**
     * Empties the app history, then, if WRITE_CALL_LOG is granted, deletes every row of the system
     * call log. The 5-second poll in callHistory picks up the empty log on its next pass.
     */
    fun clearCallHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            callHistoryDao.clearHistory()
            // Also delete from the system call log if permission granted
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    context.contentResolver.delete(CallLog.Calls.CONTENT_URI, null, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes every stored contact, whatever the search, as UTF-8 vCard text to a URI the caller
     * picked. When the stream cannot be opened, nothing is written.
     */
    fun exportContactsToVcf(uri: Uri, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val currentContacts = repository.getAllContacts().first()
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(buildVcfString(currentContacts).toByteArray(Charsets.UTF_8))
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Đã xuất danh bạ!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Lỗi khi xuất danh bạ: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs on the caller's thread and returns null on any failure. The backup file in the app's
     * external files directory is overwritten on each call, with every stored contact.
     */
    suspend fun exportContactsToVcf(context: Context): File? {
        // Any exception, including one from writing the file, turns into a null result.
        return try {
            val contactsList = repository.getAllContacts().first()
            // Uses the X-* property names that importContactsFromVcf checks before the X-SLL-*
            // ones. The phone is added even when blank; the other standard properties are added
            // only when set.
            val vcards = contactsList.map { contact ->
                val vcard = VCard()
                vcard.setFormattedName(contact.displayName)
                vcard.addTelephoneNumber(contact.phone)
                if (contact.email.isNotBlank()) {
                    vcard.addEmail(contact.email)
                }
                if (contact.address.isNotBlank()) {
                    vcard.addAddress(Address().apply { streetAddress = contact.address })
                }
                if (contact.note.isNotBlank()) {
                    vcard.addNote(contact.note)
                }
                // Custom fields for rich CRM data
                vcard.addExtendedProperty("X-CATEGORY", contact.category)
                vcard.addExtendedProperty("X-IS-FAVORITE", contact.isFavorite.toString())
                vcard.addExtendedProperty("X-IS-BLOCKED", contact.isBlocked.toString())
                if (contact.facebook.isNotBlank()) vcard.addExtendedProperty("X-FACEBOOK", contact.facebook)
                if (contact.zalo.isNotBlank()) vcard.addExtendedProperty("X-ZALO", contact.zalo)
                if (contact.tiktok.isNotBlank()) vcard.addExtendedProperty("X-TIKTOK", contact.tiktok)
                if (contact.bankName.isNotBlank()) vcard.addExtendedProperty("X-BANK-NAME", contact.bankName)
                if (contact.bankAccount.isNotBlank()) vcard.addExtendedProperty("X-BANK-ACCOUNT", contact.bankAccount)
                if (contact.bankAccountName.isNotBlank()) vcard.addExtendedProperty("X-BANK-ACCOUNT-NAME", contact.bankAccountName)
                if (contact.otherPhones.isNotBlank()) vcard.addExtendedProperty("X-OTHER-PHONES", contact.otherPhones)
                if (contact.banksJson.isNotBlank()) vcard.addExtendedProperty("X-BANKS-JSON", contact.banksJson)
                
                vcard
            }
            // The ez-vcard writer serializes every card in the list into a single string.
            val vcfString = Ezvcard.write(vcards).go()
            // A fixed file name in the app's external files directory, replaced on each call.
            val file = File(context.getExternalFilesDir(null), "SoLienLac_Backup.vcf")
            file.writeText(vcfString)
            file
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Every card is inserted as a new contact, with no check for duplicates. Only the first phone,
     * email, address and note are taken. An exception stops the remaining cards but keeps the ones
     * already inserted, and shows an error toast.
     */
    fun importContactsFromVcf(vcfText: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // all() returns every card in the text, so empty or card-less text inserts nothing
                // and shows no toast.
                val vcards = Ezvcard.parse(vcfText).all()
                vcards.forEach { vcard ->
                    // The quick backup writes the X-* names and the .vcf export the X-SLL-* names.
                    fun prop(name: String, sllName: String) = (vcard.getExtendedProperty(name) ?: vcard.getExtendedProperty(sllName))?.value
                    // A card with no FN gets the placeholder name, so every imported card gets a
                    // name.
                    val name = vcard.formattedName?.value ?: "Chưa có tên"
                    // Only the first number is kept; any further TEL entries are dropped.
                    val phone = vcard.telephoneNumbers?.firstOrNull()?.text ?: ""
                    val email = vcard.emails?.firstOrNull()?.value ?: ""
                    val address = vcard.addresses?.firstOrNull()?.streetAddress ?: ""
                    val note = vcard.notes?.firstOrNull()?.value ?: ""
                    // "Khác" matches the category the .vcf writer leaves out, so those cards come
                    // back with it.
                    val category = prop("X-CATEGORY", "X-SLL-CATEGORY") ?: "Khác"
                    // String.toBoolean is true only for "true", ignoring case; any other value
                    // means false.
                    val isFavorite = prop("X-IS-FAVORITE", "X-SLL-FAVORITE")?.toBoolean() ?: false
                    val isBlocked = prop("X-IS-BLOCKED", "X-SLL-BLOCKED")?.toBoolean() ?: false
                    val fb = prop("X-FACEBOOK", "X-SLL-FACEBOOK") ?: ""
                    val zalo = prop("X-ZALO", "X-SLL-ZALO") ?: ""
                    val tt = prop("X-TIKTOK", "X-SLL-TIKTOK") ?: ""
                    val bankName = prop("X-BANK-NAME", "X-SLL-BANKNAME") ?: ""
                    val bankAcc = prop("X-BANK-ACCOUNT", "X-SLL-BANKACCOUNT") ?: ""
                    val bankAccName = prop("X-BANK-ACCOUNT-NAME", "X-SLL-BANKACCOUNTNAME") ?: ""
                    val otherPhones = prop("X-OTHER-PHONES", "X-SLL-OTHERPHONES") ?: ""

                    val contact = Contact(
                        name = name,
                        phone = phone,
                        email = email,
                        address = address,
                        note = note,
                        category = category,
                        isFavorite = isFavorite,
                        isBlocked = isBlocked,
                        facebook = fb,
                        zalo = zalo,
                        tiktok = tt,
                        bankName = bankName,
                        bankAccount = bankAcc,
                        bankAccountName = bankAccName,
                        otherPhones = otherPhones,
                        banksJson = prop("X-BANKS-JSON", "X-SLL-BANKSJSON") ?: ""
                    )
                    // Each card is inserted and then written to the device. The device write gets
                    // the contact built here, not one carrying the id from insertContact.
                    repository.insertContact(contact)
                    SoLienLacApp.instance.writeContactToDevice(contact)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Lỗi khi nhập danh bạ: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Reads the whole stream into one string, line by line, adding a newline after each line, then
     * hands it to the text overload. When openInputStream returns null, nothing happens and no
     * toast is shown.
     */
    fun importContactsFromVcf(uri: Uri, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                if (inputStream != null) {
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.appendLine(line)
                    }
                    reader.close()
                    inputStream.close()
                    // The text overload launches its own coroutine and returns at once. So the
                    // success toast below appears before the cards are inserted; a failure during
                    // insertion shows its own error toast after it.
                    importContactsFromVcf(sb.toString())
                    launch(Dispatchers.Main) {
                        Toast.makeText(context, "Đã nhập danh bạ!", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // launch runs inside the outer IO coroutine, so the toast goes to the main thread
                // while the outer coroutine finishes.
                launch(Dispatchers.Main) {
                    Toast.makeText(context, "Lỗi khi nhập danh bạ: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * viewModelScope runs on the main dispatcher. The two calls run one after the other, device to
     * app first and then app to device, so the second one sees what the first one brought in.
     */
    fun syncDeviceContacts(context: Context) {
        viewModelScope.launch {
            SoLienLacApp.instance.syncFromDeviceToApp()
            SoLienLacApp.instance.syncToDeviceFromApp()
        }
    }

    // Custom Groups persistence
    private val groupPrefs = context.getSharedPreferences("custom_groups_prefs", Context.MODE_PRIVATE)
    /**
     * Properties initialize in declaration order, and loadCustomGroups reads groupPrefs.
     * groupPrefs must stay declared above this line, or it is still null when the list loads.
     */
    private val _customGroups = MutableStateFlow<List<String>>(loadCustomGroups())
    val customGroups: StateFlow<List<String>> = _customGroups

    /**
     * Reads a JSON array of strings stored under "groups_json". A missing key gives "[]", and text
     * that does not parse gives an empty list instead of an exception.
     */
    private fun loadCustomGroups(): List<String> {
        val jsonStr = groupPrefs.getString("groups_json", "[]") ?: "[]"
        return try {
            val jsonArr = org.json.JSONArray(jsonStr)
            val list = mutableListOf<String>()
            for (i in 0 until jsonArr.length()) {
                list.add(jsonArr.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * apply() writes to disk in the background; the in-memory flow is updated by the caller right
     * after.
     */
    private fun saveCustomGroups(groups: List<String>) {
        val jsonArr = org.json.JSONArray(groups)
        groupPrefs.edit().putString("groups_json", jsonArr.toString()).apply()
    }

    /**
     * Blank names and exact duplicates are ignored. The comparison is case-sensitive, so "Work"
     * and "work" can both exist.
     */
    fun addCustomGroup(name: String) {
        val currentList = _customGroups.value.toMutableList()
        if (!currentList.contains(name) && name.isNotBlank()) {
            currentList.add(name)
            saveCustomGroups(currentList)
            _customGroups.value = currentList
        }
    }

    /**
     * Every stored contact of the deleted group is moved to "Khác".
     */
    fun deleteCustomGroup(name: String) {
        // The group list is saved and published at once, while contacts are moved afterwards on
        // IO. For a short time, contacts may still point to a group that is no longer in the list.
        val currentList = _customGroups.value.toMutableList()
        if (currentList.contains(name)) {
            currentList.remove(name)
            saveCustomGroups(currentList)
            _customGroups.value = currentList
            
            // Move contacts of this group to "Khác"
            viewModelScope.launch(Dispatchers.IO) {
                val currentContacts = repository.getAllContacts().first()
                // Only contacts whose category equals the name exactly are moved; each one is a
                // separate updateContact call.
                currentContacts.forEach { contact ->
                    if (contact.category == name) {
                        repository.updateContact(contact.copy(category = "Khác"))
                    }
                }
            }
        }
    }

    // Google Sync persistence & simulation
    private val syncPrefs = context.getSharedPreferences("google_sync_sim_prefs", Context.MODE_PRIVATE)
    /**
     * The signed-in flag is restored from preferences on construction, so it survives restarts.
     */
    private val _isGoogleSignedIn = MutableStateFlow(syncPrefs.getBoolean("google_signed_in", false))
    val isGoogleSignedIn: StateFlow<Boolean> = _isGoogleSignedIn

    val googleUserName = MutableStateFlow<String>("Người Dùng")
    val googleUserEmail = MutableStateFlow<String>("nguoidung@mail.example")
    
    /**
     * A stored 0 or a missing value is published as null, meaning no sync has happened yet.
     */
    private val _lastSyncTime = MutableStateFlow<Long?>(syncPrefs.getLong("google_last_sync_time", 0).takeIf { it > 0 })
    val lastSyncTime: StateFlow<Long?> = _lastSyncTime
    
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    /**
     * Only the stored flag and the flow change here; the name and email flows above are never
     * touched.
     */
    fun simulateGoogleLogin() {
        syncPrefs.edit().putBoolean("google_signed_in", true).apply()
        _isGoogleSignedIn.value = true
    }

    fun simulateGoogleLogout() {
        syncPrefs.edit().putBoolean("google_signed_in", false).apply()
        _isGoogleSignedIn.value = false
    }

    /**
     * isSyncing turns true right away, on the caller's thread, then the IO coroutine waits 2
     * seconds and stores every contact as a JSON array under "google_simulated_cloud_data",
     * replacing any earlier backup. avatarUri, gender, banksJson and isMe are not stored, and
     * "name" holds displayName. onComplete runs on the main thread after isSyncing goes back to
     * false.
     */
    fun simulateBackupToDrive(onComplete: () -> Unit) {
        _isSyncing.value = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(2000)
            // Store all contacts as JSON in local prefs to simulate a cloud backup
            val jsonArr = org.json.JSONArray()
            repository.getAllContacts().first().forEach { contact ->
                val obj = org.json.JSONObject().apply {
                    put("id", contact.id)
                    put("name", contact.displayName)
                    put("phone", contact.phone)
                    put("email", contact.email)
                    put("address", contact.address)
                    put("note", contact.note)
                    put("category", contact.category)
                    put("isFavorite", contact.isFavorite)
                    put("isBlocked", contact.isBlocked)
                    put("facebook", contact.facebook)
                    put("zalo", contact.zalo)
                    put("tiktok", contact.tiktok)
                    put("bankName", contact.bankName)
                    put("bankAccount", contact.bankAccount)
                    put("bankAccountName", contact.bankAccountName)
                    put("otherPhones", contact.otherPhones)
                }
                jsonArr.put(obj)
            }
            
            // The same timestamp is saved to preferences and published, so lastSyncTime matches
            // what a restart will load.
            val now = System.currentTimeMillis()
            syncPrefs.edit().apply {
                putString("google_simulated_cloud_data", jsonArr.toString())
                putLong("google_last_sync_time", now)
            }.apply()
            
            _lastSyncTime.value = now
            _isSyncing.value = false
            
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }

    /**
     * Existing contacts are matched by exact phone string among all stored contacts and updated in
     * place, keeping their id, avatar, gender, banksJson and isMe, which the backup lacks.
     */
    fun simulateRestoreFromDrive(onComplete: (Int) -> Unit) {
        // With no stored backup, the count stays 0, the sync time is not changed, and
        // onComplete(0) still runs. Matching uses one snapshot taken before the loop, so two
        // backup entries with a new phone number are both inserted. A parse error stops the loop:
        // contacts already written stay, the count reflects them, and the sync time is not
        // updated.
        _isSyncing.value = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(2000)
            val dataStr = syncPrefs.getString("google_simulated_cloud_data", null)
            var count = 0
            if (dataStr != null) {
                try {
                    val jsonArr = org.json.JSONArray(dataStr)
                    val stored = repository.getAllContacts().first()
                    for (i in 0 until jsonArr.length()) {
                        val obj = jsonArr.getJSONObject(i)
                        // getString throws when "phone" or "name" is missing; the empty catch
                        // below stops the loop there.
                        val phone = obj.getString("phone")
                        val existing = stored.find { it.phone == phone }
                        val contact = Contact(
                            id = existing?.id ?: 0,
                            name = obj.getString("name"),
                            phone = phone,
                            email = obj.optString("email", ""),
                            address = obj.optString("address", ""),
                            note = obj.optString("note", ""),
                            category = obj.optString("category", "Khác"),
                            isFavorite = obj.optBoolean("isFavorite", false),
                            isBlocked = obj.optBoolean("isBlocked", false),
                            facebook = obj.optString("facebook", ""),
                            zalo = obj.optString("zalo", ""),
                            tiktok = obj.optString("tiktok", ""),
                            bankName = obj.optString("bankName", ""),
                            bankAccount = obj.optString("bankAccount", ""),
                            bankAccountName = obj.optString("bankAccountName", ""),
                            otherPhones = obj.optString("otherPhones", ""),
                            avatarUri = existing?.avatarUri ?: "",
                            isMe = existing?.isMe ?: false,
                            banksJson = existing?.banksJson ?: "",
                            gender = existing?.gender ?: ""
                        )
                        if (existing != null) {
                            repository.updateContact(contact)
                        } else {
                            repository.insertContact(contact)
                        }
                        count++
                    }
                    val now = System.currentTimeMillis()
                    syncPrefs.edit().putLong("google_last_sync_time", now).apply()
                    _lastSyncTime.value = now
                } catch (e: Exception) {}
            }
            _isSyncing.value = false
            withContext(Dispatchers.Main) {
                onComplete(count)
            }
        }
    }

    // Dialer redirect / call helper
    fun performCall(context: Context, number: String, onRequireRole: (Intent) -> Unit) {
        // May be null, in which case the role request intent goes to onRequireRole and is not
        // started here.
        val activity = context.findActivity()

        // 1. Check if app is the default phone app
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Android 10 and later, the dialer role comes from RoleManager. Without the role,
            // the method asks for it and returns without calling, so the caller must start the
            // call again once the role is granted.
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as android.app.role.RoleManager
            if (!roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER)) {
                val intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_DIALER)
                if (activity != null) {
                    activity.startActivityForResult(intent, 123)
                } else {
                    onRequireRole(intent)
                }
                return
            }
        } else {
            // Before Android 10, the app compares the default dialer package with its own and asks
            // the system to change the default.
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as android.telecom.TelecomManager
            if (telecomManager.defaultDialerPackage != context.packageName) {
                val intent = Intent(android.telecom.TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).apply {
                    putExtra(android.telecom.TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
                }
                if (activity != null) {
                    activity.startActivityForResult(intent, 123)
                } else {
                    onRequireRole(intent)
                }
                return
            }
        }

        // Without CALL_PHONE, neither branch below does anything, and the user sees no message.
        val hasCallPhonePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

        // 2. Check USSD
        if (number.contains("*") || number.contains("#")) {
            // Clears any earlier USSD result so it is not shown for the new code.
            ussdResult = null

            val intent = Intent(Intent.ACTION_CALL).apply {
                // Uri.encode turns "#" into "%23". Without it, Uri.parse would read "#" as the
                // start of a fragment and the dialed code would be cut there.
                data = Uri.parse("tel:${Uri.encode(number)}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (hasCallPhonePermission) {
                if (activity != null) {
                    activity.startActivity(intent)
                } else {
                    context.startActivity(intent)
                }
            }
        } else {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as android.telecom.TelecomManager
            if (hasCallPhonePermission) {
                // Uri.fromParts encodes the number itself. The null extras argument places the
                // call through the default phone account.
                telecomManager.placeCall(
                    Uri.fromParts("tel", number, null),
                    null
                )
            }
        }
    }
}
