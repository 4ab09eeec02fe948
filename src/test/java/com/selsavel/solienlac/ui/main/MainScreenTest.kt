/*
 * Shared helpers for the compose tests on MainActivity, followed by tests of the main list. insert
 * stores contacts through a DefaultDataRepository over the live DAO, then waits until the list
 * shows them and the own card, so that later lookups by text find them. started takes launched
 * intents in turn until one has the wanted action. The tests check the list order, accent-free
 * search, and sharing and deleting a selection.
 */
package com.selsavel.solienlac.ui.main

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import com.selsavel.solienlac.FreshDatabase
import com.selsavel.solienlac.MainActivity
import com.selsavel.solienlac.data.*
import java.io.File
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Any compose rule around MainActivity, whatever its test-rule type.
 */
internal typealias Compose = AndroidComposeTestRule<*, MainActivity>
internal fun Compose.repo() = DefaultDataRepository(AppDatabase.getDatabase(activity).contactDao())
/**
 * True if any node's whole text equals the given text.
 */
internal fun Compose.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
internal fun Compose.insert(vararg contacts: Contact) {
    val repo = repo()
    runBlocking(Dispatchers.IO) { contacts.forEach { repo.insertContact(it) } }
    waitUntil(5000) { (contacts.map { it.displayName } + "Tôi").all { shown(it) } }
}
/**
 * Each intent looked at is removed from the queue. If none has the action, the sequence ends at
 * null and first throws NoSuchElementException.
 */
internal fun Compose.started(action: String) = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == action }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainScreenTest {
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshDatabase).around(ui)

    // Stored as family name + given name, as the add form saves them.
    private fun insert(vararg names: String) =
        ui.insert(*names.map { Contact(name = it.substringAfterLast(" "), lastName = it.substringBeforeLast(" ", ""), phone = "09${it.length}") }.toTypedArray())

    @Test
    fun listsOwnCardFirstInVietnameseOrderAndSearchesWithoutAccents() {
        // insert gives each contact the phone "09" followed by the length of the full name: "Yến"
        // gets "093", and "Bùi Bình" and "Đặng Đức" both get "098".
        insert("Nguyễn Văn An", "Yến", "Đặng Đức", "Bùi Bình")
        val names = listOf("Tôi", "Bùi Bình", "Đặng Đức", "Nguyễn Văn An", "Yến")
        // The y positions must rise in the listed order: the own card first, then Vietnamese
        // order, with Đ sorting after B.
        val ys = names.map { ui.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(ys.sorted(), ys)
        // "nguyen", typed without accents, must match "Nguyễn".
        ui.onNode(hasSetTextAction()).performTextInput("nguyen")
        ui.waitUntil(5000) { !ui.shown("Yến") }
        assertEquals(listOf("Nguyễn Văn An"), names.filter { ui.shown(it) })
    }

    @Test
    fun sharesAndDeletesTheSelectionButNeverTheOwnCard() {
        insert("Nguyễn Văn An", "Bùi Bình", "Yến")
        // A long press starts the selection with this contact, and the tap adds a second.
        ui.onNodeWithText("Nguyễn Văn An").performTouchInput { longClick() }
        ui.onNodeWithText("Bùi Bình").performClick()
        ui.onNodeWithContentDescription("Chia sẻ").performClick()
        // The selection bar disappears once the share has been sent.
        ui.waitUntil(5000) { !ui.shown("Đã chọn 2") }
        ui.started(Intent.ACTION_CHOOSER)
        val vcf = File(ui.activity.cacheDir, "shared_contacts/danhba.vcf").readText()
        // The shared vCard holds only the two selected contacts.
        assertTrue(vcf, "FN:Nguyễn Văn An" in vcf && "FN:Bùi Bình" in vcf && "Yến" !in vcf)

        // This selection includes the own card, yet the delete below must keep it.
        ui.onNodeWithText("Tôi").performTouchInput { longClick() }
        ui.onNodeWithText("Nguyễn Văn An").performClick()
        ui.onNodeWithContentDescription("Xoá").performClick()
        ui.onNodeWithText("Xoá").performClick()
        ui.waitUntil(5000) { !ui.shown("Nguyễn Văn An") }
        assertTrue(ui.shown("Tôi") && ui.shown("Bùi Bình"))
    }
}
