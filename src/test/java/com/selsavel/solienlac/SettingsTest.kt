/*
 * Drives MainActivity's settings pages under Robolectric and checks what they change in the Room
 * contact table, in the block settings and in a device contacts provider. The helpers read the
 * table through the DAO on Dispatchers.IO and block the test thread until the read ends. waitFor
 * idles the main looper between polls so that toasts and view-model work can finish. pick stands
 * in for the document picker: it backs a content URI with a real file and hands that URI back as
 * the picker's result. The device tests register ContactsProviderStub, grant or withhold the
 * contact permissions and seed raw contacts, then compare both sides after a sync.
 */
package com.selsavel.solienlac

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import androidx.core.content.contentValuesOf
import androidx.lifecycle.ViewModelProvider
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.BlockSettings
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.data.ContactSyncManager
import com.selsavel.solienlac.stubs.ContactsProviderStub
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

// Settings pages and device contacts. The database outlives a test: each looks at its own phones.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsTest {
    /**
     * Order -2 is below the default of -1, so FreshDatabase is the outer rule and takes effect
     * before the compose rule launches MainActivity.
     */
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, not stored values, so every use reads the current application, database
     * and activity again.
     */
    private val app get() = SoLienLacApp.instance
    private val dao get() = AppDatabase.getDatabase(app).contactDao()
    /**
     * The provider is scoped to the activity, so within one test each call returns the same view
     * model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainScreenViewModel::class.java]

    /**
     * Takes only the first emission of the DAO's flow: a snapshot of the table at the moment of
     * the call.
     */
    private fun all() = runBlocking(Dispatchers.IO) { dao.getAllContacts().first() }
    private fun byPhone(phone: String) = all().filter { it.phone == phone }
    /**
     * An id of 0 marks a contact that is not stored yet, so it is inserted. Any other id updates
     * the row with that id.
     */
    private fun save(c: Contact) = runBlocking(Dispatchers.IO) { if (c.id == 0) dao.insertContact(c) else dao.updateContact(c) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Reaches a page in two taps: first the settings tab by its label, then the page by its title.
     */
    private fun open(page: String) { click("Cài đặt"); click(page) }
    // Main-thread work (toasts, view model coroutines resuming on Main) runs when the looper idles.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
    /**
     * The streams are registered before the click so that the app can open the URI once it
     * receives it. waitForIdle lets the click launch its picker intent, and that recorded intent
     * is then answered with RESULT_OK and the URI.
     */
    private fun pick(entry: String, file: File) {
        val uri = Uri.parse("content://documents/${file.name}")
        shadowOf(app.contentResolver).run { registerOutputStreamSupplier(uri) { file.outputStream() }; registerInputStreamSupplier(uri) { file.inputStream() } }
        click(entry)
        rule.waitForIdle()
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun exportRestoreAndImportVcf() {
        // Every field is set so that the round trips below compare all of them. The id is 0 so
        // that stored rows can be compared after resetting their ids to 0.
        val card = Contact(0, "An", "Lê", "0281000001", "[\"1\"]", "e@f", "Huế", "a\nb", "a.png", true, "Bạn", "fb", "za", "tt",
            "VCB", "01", "AN", true, false, "[]", "Nam")
        save(card)
        waitFor { vm.contacts.value.any { it.phone == card.phone } }
        // The search matches nothing, yet the export must still contain the card, because the
        // restore below has to bring it back.
        vm.onSearchQueryChange("không khớp")
        open("Sao lưu & khôi phục")
        val file = File(rule.activity.filesDir, "danhba.vcf")
        pick("Xuất tệp .vcf", file)
        toast("Đã xuất danh bạ!")
        // The name and the favourite flag are changed after the export, so the restore has to
        // overwrite both.
        save(byPhone(card.phone).single().copy(name = "Đổi", isFavorite = false))
        pick("Khôi phục từ tệp .vcf", file)
        // Exactly one row must carry the phone, equal to the card apart from its id: the restore
        // replaces values and adds no copy.
        waitFor { byPhone(card.phone).map { it.copy(id = 0) } == listOf(card) }
        // Importing the exported file adds a copy with the app's fields; FN gives the whole name.
        pick("Nhập tệp .vcf", file)
        waitFor { byPhone(card.phone).size == 2 }
        // The import is expected to leave the family name, avatar and gender blank.
        val imported = card.copy(name = "Lê An", lastName = "", avatarUri = "", gender = "")
        // Compared as sets because the order of the rows is not fixed. The two rows differ, so the
        // set keeps both.
        assertEquals(setOf(card, imported), byPhone(card.phone).map { it.copy(id = 0) }.toSet())

        // A minimal vCard 3.0 with CRLF line ends, holding only FN and TEL.
        file.writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Lê Bình\r\nTEL:0281000009\r\nEND:VCARD\r\n")
        pick("Nhập tệp .vcf", file)
        waitFor { byPhone("0281000009").map { it.name } == listOf("Lê Bình") }
    }

    @Test
    fun cloudRestoreBringsBackedUpValues() {
        save(Contact(name = "Cũ", phone = "0281000003", avatarUri = "c.png", banksJson = "[]", gender = "Nữ"))
        // A search doesn't narrow the backup or the restore.
        vm.onSearchQueryChange("Cũ")
        open("Đồng bộ đám mây")
        click("Đăng nhập Google")
        click("Sao lưu lên Drive")
        toast("Đã sao lưu lên Google Drive")
        // Includes the own card, since the restore toast is expected to count every row.
        val count = all().size
        val saved = byPhone("0281000003").single()
        // Changed after the backup, so the restore must bring back the saved name.
        save(saved.copy(name = "Mới"))
        click("Khôi phục từ Drive")
        toast("Đã khôi phục $count liên hệ")
        assertEquals(listOf(saved), byPhone("0281000003"))
        // The restore must not duplicate the own card: exactly one row keeps isMe.
        assertEquals(1, all().count { it.isMe })
    }

    @Test
    fun groupAddedAndDeleted() {
        // The contact already carries the category before any group is created.
        save(Contact(name = "Nhóm", phone = "0281000004", category = "Bạn bè"))
        open("Quản lý nhóm")
        val add = rule.onNodeWithContentDescription("Thêm nhóm")
        // The first tap only opens the input; the empty-group text is still shown. The second tap
        // below confirms the typed name.
        add.performClick()
        rule.onNodeWithText("Chưa có nhóm nào").assertExists()
        rule.onNodeWithText("Tên nhóm mới").performTextInput("Bạn bè")
        add.performClick()
        // The search hides the contact, yet deleting the group must still reach its row.
        vm.onSearchQueryChange("không khớp")
        rule.onNodeWithContentDescription("Xóa nhóm Bạn bè").performClick()
        // Deleting a group moves its members to "Khác".
        waitFor { byPhone("0281000004").single().category == "Khác" }
    }

    @Test
    fun blockToggleAndCarrierReachBlockManager() {
        open("Chặn cuộc gọi")
        click("Chặn số lạ (không có trong danh bạ)")
        // Index 1 of the nodes whose whole text is "Chặn". The assertion expects this tap to set
        // Vinaphone to block.
        rule.onAllNodesWithText("Chặn")[1].performClick()
        // Every setting other than these two must keep its default.
        assertEquals(BlockSettings(blockVina = "block", blockStranger = true), BlockManager(app).getSettings())
    }

    /**
     * The number column of every phone row on the device, read by stepping the cursor once per
     * row.
     */
    private fun devicePhones() = app.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    // Every data row of the device: its raw contact and its value.
    private fun deviceRows() = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data.RAW_CONTACT_ID, Data.DATA1), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) to c.getString(1) } }
    /**
     * Inserts an empty raw contact, then a name row and a phone row under its id, each value in
     * DATA1.
     */
    private fun onDevice(name: String, phone: String) {
        val raw = ContentUris.parseId(app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues())!!)
        for ((type, value) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to phone)) {
            app.contentResolver.insert(Data.CONTENT_URI, contentValuesOf(Data.RAW_CONTACT_ID to raw, Data.MIMETYPE to type, Data.DATA1 to value))
        }
    }
    /**
     * Registering the stub gives every test an empty device. Without the grant, the app's device
     * calls face missing permissions.
     */
    private fun device(granted: Boolean = true) {
        ContactsProviderStub.register()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    }
    private fun syncAndWaitFor(phones: List<String>) {
        click("Đồng bộ danh bạ máy")
        // Both the app table and the device must hold each listed phone exactly once; phones
        // outside the list are ignored. The list must be passed sorted, and a duplicate on either
        // side keeps the wait failing.
        waitFor { listOf(all().map { it.phone }, devicePhones()).all { side -> side.filter { it in phones }.sorted() == phones } }
    }

    @Test
    fun deviceSyncBringsBothSidesTogether() {
        device()
        onDevice("Nguyễn Văn An", "0282000001")
        onDevice("Bình", "0282000002")
        save(Contact(name = "Cường", phone = "0282000003"))
        open("Sao lưu & khôi phục")
        syncAndWaitFor((1..3).map { "028200000$it" })
        // The device name "Nguyễn Văn An" is split at its last space: "Nguyễn Văn" becomes the
        // family name and "An" the given name.
        assertEquals("Nguyễn Văn" to "An", byPhone("0282000001").single().let { it.lastName to it.name })
        onDevice("Dũng", "0282000004")
        save(Contact(name = "Em", phone = "0282000005"))
        // A second round adds one new contact on each side, and the sync must bring over only
        // these, without copying the earlier three again.
        syncAndWaitFor((1..5).map { "028200000$it" })
    }

    @Test
    fun addUpdateDeleteReachDeviceCopy() {
        device()
        vm.addContact(Contact(name = "Giang", phone = "0282000006", email = "g@b.c"))
        // Adding through the view model must also write the contact to the device.
        waitFor { "0282000006" in devicePhones() }
        // Name, email and phone all change, so every one of the device rows must be rewritten.
        val saved = byPhone("0282000006").single().copy(name = "Hà", email = "h@b.c", phone = "0282000016")
        vm.updateContact(saved)
        waitFor { ContactSyncManager().fetchDeviceContacts(app).any { it.phone == saved.phone && it.name == "Hà" } }
        val rows = deviceRows()
        // Still a single raw contact: the update edits the existing device contact and adds no
        // second one.
        assertEquals(1, rows.map { it.first }.distinct().size)
        // Exactly the three new values remain; the old name, phone and email rows are gone.
        assertEquals(listOf("Hà", saved.phone, saved.email).sorted(), rows.map { it.second }.sorted())
        runBlocking { app.syncFromDeviceToApp() }
        // Reading back from the device must neither duplicate the row nor bring back the old
        // phone.
        assertEquals(listOf(saved), byPhone(saved.phone) + byPhone("0282000006"))
        vm.deleteContact(rule.activity, saved)
        waitFor { saved.phone !in devicePhones() }
    }

    @Test
    fun deviceUntouchedWithoutPermissions() {
        // The provider holds data, but the app has no permission to read or write it.
        device(granted = false)
        onDevice("Khánh", "0282000007")
        save(Contact(name = "Linh", phone = "0282000008"))
        runBlocking { app.syncFromDeviceToApp(); app.syncToDeviceFromApp() }
        app.writeContactToDevice(Contact(name = "Minh", phone = "0282000009"))
        // The device keeps only its own number: the push and the direct write were both left out.
        assertEquals(listOf("0282000007"), devicePhones())
        // Nothing was pulled from the device into the app.
        assertEquals(emptyList<Contact>(), byPhone("0282000007"))
    }
}
