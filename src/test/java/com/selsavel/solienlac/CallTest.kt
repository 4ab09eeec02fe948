package com.selsavel.solienlac

import android.telecom.Call
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.BlockSettings
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.service.CallManager
import com.selsavel.solienlac.stubs.TelecomStub
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun strangerIsRejectedAndRecordedAsBlocked() {
        BlockManager(rule.activity).saveSettings(BlockSettings(blockStranger = true))
        val service = TelecomStub.register()
        TelecomStub.makeIncomingCall("0977000111")
        rule.onNodeWithText("Gần đây").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Số lạ không có trong danh bạ", substring = true).fetchSemanticsNodes().size == 1 }
        assertTrue(service.calls.isEmpty())
    }

    @Test
    fun contactCallIsAnsweredBackgroundedAndHungUp() {
        val db = AppDatabase.getDatabase(rule.activity)
        thread { db.contactDao().insertContact(Contact(name = "Dung", phone = "0977000222")) }.join()
        // The Recent tab keeps the contact list that MainActivity reads the caller's name from.
        rule.onNodeWithText("Gần đây").performClick()
        val vm = ViewModelProvider(rule.activity)[MainScreenViewModel::class.java]
        rule.waitUntil(10_000) { vm.contacts.value.any { it.name == "Dung" } }
        TelecomStub.register()
        TelecomStub.makeIncomingCall("0977000222")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Dung").fetchSemanticsNodes().size == 1 }
        val call = CallManager.currentCall.value!!
        rule.onNodeWithContentDescription("Trả lời").performClick()
        rule.onNodeWithText("Đang trong cuộc gọi").assertExists()
        assertEquals(Call.STATE_ACTIVE, call.state)

        rule.onNodeWithContentDescription("Thu nhỏ").performClick()
        rule.onNodeWithText("Dung").assertDoesNotExist()
        rule.onNodeWithContentDescription("Quay lại cuộc gọi").performClick()
        rule.onNodeWithText("Đang trong cuộc gọi").assertExists()
        rule.onNodeWithContentDescription("Kết thúc").performClick()
        rule.onNodeWithText("Dung").assertDoesNotExist()
        assertEquals(Call.STATE_DISCONNECTED, call.state)
    }
}
