/*
 * Covers DetailScreen, opened from the list in MainActivity and also set directly as the content.
 * The insert, repo, shown and started helpers come from MainScreenTest.kt. Within one test, the
 * list tap opens the detail page, the link and message taps are checked through the intents they
 * start, and the favourite, block and delete actions are checked against the stored row.
 */
package com.selsavel.solienlac.ui.detail

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.selsavel.solienlac.FreshDatabase
import com.selsavel.solienlac.MainActivity
import com.selsavel.solienlac.data.*
import com.selsavel.solienlac.ui.main.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.rules.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DetailScreenTest {
    private val ui = createAndroidComposeRule<MainActivity>()
    /**
     * FreshDatabase is the outer rule, so it takes effect before the activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshDatabase).around(ui)

    @Test
    fun showsTheContactAndActsOnIt() {
        ui.insert(Contact(lastName = "Nguyễn Văn", name = "An", phone = "0901", otherPhones = "[\"0282\"]", email = "an@mail.example",
            gender = "Nam", avatarUri = "photo.png", banksJson = BankParser.toBanksJson(listOf(BankInfo("Vietcombank", "0011", "AN"), BankInfo("Techcombank", "1903", "AN"))), facebook = "an.nguyen"))
        val repo = ui.repo()
        // Reads the table again on each call and returns null once the row is gone.
        val row = { runBlocking(Dispatchers.IO) { repo.getAllContacts().first().firstOrNull { it.name == "An" } } }
        // The list shows the family name followed by the given name.
        ui.onNodeWithText("Nguyễn Văn An").performClick()
        listOf("0282", "an@mail.example", "Nam", "Vietcombank", "Techcombank").forEach { ui.onNodeWithText(it).assertExists() }
        ui.onNodeWithContentDescription("Ảnh đại diện").assertExists()
        ui.onNodeWithText("an.nguyen").performScrollTo().performClick()
        // The Facebook handle opens as a facebook.com link.
        assertEquals("https://facebook.com/an.nguyen", ui.started(Intent.ACTION_VIEW).dataString)
        ui.onNodeWithText("Nhắn tin").performClick()
        // The message button writes to the main phone, not to the other phone.
        assertEquals("smsto:0901", ui.started(Intent.ACTION_SENDTO).dataString)

        ui.onNodeWithContentDescription("Yêu thích").performClick()
        // The icon's description changes to "Bỏ yêu thích" once the favourite is saved.
        ui.waitUntil(5000) { ui.onAllNodesWithContentDescription("Bỏ yêu thích").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Chặn").performClick()
        ui.waitUntil(5000) { row()!!.isBlocked }
        // Blocking must keep the favourite flag.
        assertEquals(true, row()!!.isFavorite)

        ui.onNodeWithContentDescription("Xoá").performClick()
        // The first "Xoá" is the delete icon; this second tap confirms the dialog.
        ui.onNodeWithText("Xoá").performClick()
        ui.waitUntil(5000) { row() == null }
        // After the delete, the app is back on the contacts tab.
        ui.onNode(hasText("Danh bạ") and isSelected()).assertExists()
    }

    @Test
    fun unknownIdSaysNotFound() {
        val viewModel = ViewModelProvider(ui.activity)[MainScreenViewModel::class.java]
        // The id 9999 matches no row. The two lambdas do nothing.
        ui.runOnUiThread { ui.activity.setContent { DetailScreen(viewModel, 9999, {}, {}) } }
        ui.waitUntil(5000) { ui.shown("Không tìm thấy liên hệ") }
    }
}
