/*
 * Checks incoming-call handling against a stub Telecom layer: TelecomStub registers the service
 * and raises calls by number, and the test then reads the Recent tab and the call screen. One test
 * turns on stranger blocking and expects the call to be refused and listed with its reason. The
 * other stores a contact, receives a call from that contact's number in international form,
 * answers, minimises and restores the call screen, then hangs up, checking the Call state along
 * the way.
 */
package com.selsavel.solienlac

import android.telecom.Call
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.BlockSettings
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.service.CallManager
import com.selsavel.solienlac.stubs.TelecomStub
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
        // Saved before the stub raises the call, so the block rule is already in force when the
        // call arrives.
        BlockManager(rule.activity).saveSettings(BlockSettings(blockStranger = true))
        val service = TelecomStub.register()
        TelecomStub.makeIncomingCall("0977000111")
        rule.onNodeWithText("Gần đây").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Số lạ không có trong danh bạ", substring = true).fetchSemanticsNodes().size == 1 }
        // The service's call list stays empty, showing the refused call was never handed on.
        assertTrue(service.calls.isEmpty())
    }

    @Test
    fun contactCallIsAnsweredBackgroundedAndHungUp() {
        val db = AppDatabase.getDatabase(rule.activity)
        // The insert runs on a separate thread, because Room rejects queries on the main thread.
        // join waits for it, so the row exists before the call arrives.
        thread { db.contactDao().insertContact(Contact(name = "Dung", phone = "0977000222")) }.join()
        // The caller's name is found by the whole number, in international form too.
        rule.onNodeWithText("Gần đây").performClick()
        TelecomStub.register()
        TelecomStub.makeIncomingCall("+84 977 000 222")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Dung").fetchSemanticsNodes().size == 1 }
        // Taken now so the same Call object's state can be checked after the screen's buttons act
        // on it.
        val call = CallManager.currentCall.value!!
        rule.onNodeWithContentDescription("Trả lời").performClick()
        rule.onNodeWithText("Đang trong cuộc gọi").assertExists()
        assertEquals(Call.STATE_ACTIVE, call.state)

        rule.onNodeWithContentDescription("Thu nhỏ").performClick()
        // Minimising hides the caller's name. The return-to-call control brings the in-call screen
        // back.
        rule.onNodeWithText("Dung").assertDoesNotExist()
        rule.onNodeWithContentDescription("Quay lại cuộc gọi").performClick()
        rule.onNodeWithText("Đang trong cuộc gọi").assertExists()
        rule.onNodeWithContentDescription("Kết thúc").performClick()
        // Hanging up removes the call screen and moves the Call to STATE_DISCONNECTED.
        rule.onNodeWithText("Dung").assertDoesNotExist()
        assertEquals(Call.STATE_DISCONNECTED, call.state)
    }
}
