/*
 * Drives the add and edit contact forms of MainActivity under Robolectric and checks what ends up
 * in the Room database. A single HttpServer, started once per class in the companion, serves two
 * things: the Zalo avatar stub, fed a properties file that pairs the phone number typed in the
 * first test with the avatar URL that test expects, and a /page carrying og:title and og:image
 * tags for the social-link lookup. The stub's address reaches the app through the
 * solienlac.zalo.url system property, which is set before any test runs.
 */
package com.selsavel.solienlac

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.activity.compose.setContent
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BankInfo
import com.selsavel.solienlac.data.BankParser
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.data.SocialMediaInfo
import com.selsavel.solienlac.stubs.ZaloAvatarStub
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.navigation.AppNavigation
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class AddEditTest {
    /**
     * Order −2 makes this the outer rule, so the old database instance is closed and cleared
     * before the compose rule launches MainActivity.
     */
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so each use asks AppDatabase for its current instance:
     * the one created after FreshDatabase cleared the old one.
     */
    private val dao get() = AppDatabase.getDatabase(rule.activity).contactDao()
    /**
     * Reads on the IO dispatcher and takes only the first emission of the contacts flow, giving a
     * one-off snapshot that the waitUntil loops below poll.
     */
    private fun rows() = dao.let { d -> runBlocking(Dispatchers.IO) { d.getAllContacts().first() } }
    /**
     * Picks the i-th node with that exact text, for forms that repeat a label: after two banks
     * have been added, i = 1 reaches the second bank's field.
     */
    private fun type(label: String, text: String, i: Int = 0) = rule.onAllNodesWithText(label)[i].performTextInput(text)
    /**
     * Polls for up to 10 s until at least one node shows the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addStoresBanksSocialLinkAndZaloAvatar() {
        rule.onNodeWithContentDescription("Thêm").performClick()
        type("Tên", "An")
        type("Số điện thoại", "0912345678")
        // Two taps give two bank rows, so each bank label appears twice and the second row is
        // typed into with index 1.
        rule.onNodeWithText("Thêm ngân hàng").performClick()
        rule.onNodeWithText("Thêm ngân hàng").performClick()
        type("Tên ngân hàng", "VCB"); type("Số tài khoản", "111")
        type("Tên ngân hàng", "ACB", 1); type("Số tài khoản", "222", 1)
        // The link points at the local /page, whose og tags should become the entry's display name
        // and image.
        type("Liên kết hoặc tên tài khoản", "$base/page")
        rule.onNodeWithText("Thêm liên kết").performClick()
        // Waits until the looked-up title appears, so the page has been fetched before Save is
        // pressed.
        waitFor("Facebook: Lan Anh")
        rule.onNodeWithContentDescription("Lưu").performClick()
        // Saving is asynchronous, so the test polls the table before reading the row.
        rule.waitUntil(10_000) { rows().any { it.name == "An" } }
        val c = rows().single { it.name == "An" }
        // Banks keep the order they were added in, and each has an empty third value because
        // nothing was typed for it.
        assertEquals(listOf(BankInfo("VCB", "111", ""), BankInfo("ACB", "222", "")), BankParser.parseBanksJson(c.banksJson))
        assertEquals(listOf(SocialMediaInfo("Facebook", "$base/page", "Lan Anh", "$base/lan.png")), SocialMediaInfo.parseSocialJson(c.socialMediaJson))
        // The stored avatar is the URL the stub file pairs with 0912345678, which shows the Zalo
        // lookup result was saved with the contact.
        assertEquals("http://pics/an.png", c.avatarUri)
    }

    @Test
    fun editChangesStoredRowAndKeepsId() {
        val d = dao
        // The row is inserted off the main thread. The returned id is narrowed with toInt to build
        // the edit route.
        val id = runBlocking(Dispatchers.IO) { d.insertContact(Contact(name = "Bình", phone = "0987000111")) }.toInt()
        lateinit var nav: NavHostController
        // The activity's own view model is passed to AppNavigation, so the replaced content shares
        // the same state as the rest of the activity.
        val vm = ViewModelProvider(rule.activity)[MainScreenViewModel::class.java]
        // setContent swaps in navigation on a controller the test keeps, so it can jump straight
        // to edit/{id}.
        rule.activity.setContent { nav = rememberNavController(); AppNavigation(nav, vm) }
        // runOnIdle waits until composition has run, so nav is initialised before navigate is
        // called.
        rule.runOnIdle { nav.navigate("edit/$id") }
        waitFor("Bình")
        rule.onNodeWithText("Bình").performTextReplacement("Bính")
        rule.onNodeWithText("Nữ").performClick()
        rule.onNodeWithContentDescription("Lưu").performClick()
        // Matching id and new name together shows the existing row was updated rather than a new
        // one inserted.
        rule.waitUntil(10_000) { rows().any { it.id == id && it.name == "Bính" } }
        assertEquals("Nữ", rows().single { it.id == id }.gender)
    }

    @Test
    fun prefilledValuesShowAndBlankNameAndPhoneAreRefused() {
        // Set before the add form opens, so the form starts with these values. waitFor("999")
        // confirms the bank account was carried over.
        ViewModelProvider(rule.activity)[MainScreenViewModel::class.java].prefilledContact =
            Contact(name = "Chi", phone = "0901", bankName = "VCB", bankAccount = "999")
        rule.onNodeWithContentDescription("Thêm").performClick()
        waitFor("999")
        rule.onNodeWithText("Chi").performTextReplacement("")
        rule.onNodeWithText("0901").performTextReplacement("")
        // Counted just before Save, so the equality check below shows that no row was inserted.
        val before = rows().size
        rule.onNodeWithContentDescription("Lưu").performClick()
        rule.waitForIdle()
        // The refusal shows as a Toast, and the form stays open with its "Thêm liên hệ" title.
        assertEquals("Cần nhập tên hoặc số điện thoại", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Thêm liên hệ").assertExists()
        assertEquals(before, rows().size)
    }

    companion object {
        private lateinit var server: HttpServer
        private lateinit var base: String

        @BeforeClass @JvmStatic
        fun startServer() {
            // A temporary file written in properties form, with the phone number as the key and
            // the avatar URL as the value.
            val pics = File.createTempFile("zalo", ".properties").apply { writeText("0912345678=http://pics/an.png\n") }
            server = ZaloAvatarStub.start(pics)
            // The port is whatever the stub bound to, so every URL in this class is built from the
            // live address.
            base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/page") { ex ->
                val page = "<html><head><meta property=\"og:title\" content=\"Lan Anh\"><meta property=\"og:image\" content=\"$base/lan.png\"></head></html>".toByteArray()
                ex.sendResponseHeaders(200, page.size.toLong())
                ex.responseBody.use { it.write(page) }
            }
            // Points the app's Zalo lookups at the stub's /zalo path. It is set once, before any
            // test's activity starts.
            System.setProperty("solienlac.zalo.url", "$base/zalo")
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop(0)
    }
}
