/*
 * Checks that the Recent tab merges the system call log, served here by a registered stub content
 * provider, with the app's own call history table, showing each call once. Two system entries and
 * two app rows are written, with one call present in both. The test then checks the newest-first
 * order, opens an unknown caller in the add form, and clears everything.
 */
package com.selsavel.solienlac

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.CallLog.Calls
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.CallHistory
import com.selsavel.solienlac.stubs.CallLogProviderStub
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentTest {
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts nodes containing the text, so "Gọi" also matches "Gọi đi" and "Gọi nhỡ".
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test
    fun mergesClearsAndAddsUnknownNumber() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        CallLogProviderStub.register()
        val now = System.currentTimeMillis()
        // Local helper that inserts one row into the system call log. Every row gets a 65 s
        // duration.
        fun log(number: String, name: String, type: Int, date: Long) = app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
            put(Calls.NUMBER, number); put(Calls.CACHED_NAME, name); put(Calls.TYPE, type); put(Calls.DATE, date); put(Calls.DURATION, 65)
        })
        log("0911000001", "An", Calls.OUTGOING_TYPE, now - 1000)
        log("0911000002", "Bảo", Calls.MISSED_TYPE, now - 3000)
        thread {
            val dao = AppDatabase.getDatabase(app).callHistoryDao()
            // An appears in both sources with the same number, type and time, so the merge must
            // collapse the two into one row.
            dao.insertHistory(CallHistory(name = "An", phone = "0911000001", type = "outgoing", timestamp = now - 1000))
            // Chi exists only in the app table, as a blocked call carrying its reason.
            dao.insertHistory(CallHistory(name = "Chi", phone = "0911000003", type = "blocked", timestamp = now - 2000, blockReason = "Danh bạ bị chặn"))
        }.join()

        rule.onNodeWithText("Gần đây").performClick()
        rule.waitUntil(10_000) { count("Gọi nhỡ") == 1 }
        val tops = listOf("Gọi đi", "Đã chặn: Danh bạ bị chặn", "Gọi nhỡ").map {
            rule.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot.top
        }
        // The tops, taken in list order, must already be ascending: An at now − 1000, Chi at now −
        // 2000, Bảo at now − 3000, so the newest call comes first.
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("An").assertExists() // exactly one row

        // Bảo is not a contact, so tapping the row opens the add form with that number.
        rule.onNodeWithText("Bảo").performClick()
        rule.onNodeWithText("0911000002").assertExists() // the add form's phone field
        rule.onNodeWithText("Nhật ký cuộc gọi").assertDoesNotExist()
        // Goes back through the activity's dispatcher on the UI thread to return to the Recent
        // tab.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        // The first tap opens a confirmation whose button has the same text, so the second tap
        // confirms.
        rule.onNodeWithContentDescription("Xoá hết").performClick()
        rule.onNodeWithText("Xoá hết").performClick()
        // The system log is polled every 5 s of the main looper's clock.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); count("Gọi") == 0 }
    }
}
