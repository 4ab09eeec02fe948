/*
 * Tests the dialpad, its contact matching and contact sheet, the built-in calculator, and how
 * calls and ACTION_DIAL intents are handled. Unlike the other tests it uses an empty compose rule
 * and starts MainActivity through ActivityScenario, so a test can pass its own Intent. The
 * activity is captured in onActivity, and the view model is looked up from it on each use. The
 * screen size is fixed at 360 by 640 dp.
 */
package com.selsavel.solienlac

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DialpadTest {
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    /**
     * A getter, so it reads activity on each use. That means it can only be called after open()
     * has set the lateinit field.
     */
    private val vm get() = ViewModelProvider(activity)[MainScreenViewModel::class.java]

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)) {
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
    }

    private fun openDialpad() {
        open()
        rule.onNodeWithText("Bàn phím").performClick()
    }

    /**
     * Each character is tapped as the clickable node with that exact text, so every key must be on
     * screen: "0777" is four taps, and calculator symbols such as × and = are keys too.
     */
    private fun type(keys: String) = keys.forEach { rule.onNode(hasText("$it") and hasClickAction()).performClick() }

    private fun call() = rule.onNodeWithContentDescription("Gọi").performClick()

    @Test
    fun typedDigitsListEveryPhoneOfContactAndTapOpensIt() {
        openDialpad()
        // Inserted after the dialpad opens, so the match list must pick up a new row. The main
        // number contains spaces, and a second phone is stored in otherPhones.
        runBlocking(Dispatchers.IO) { vm.repository.insertContact(Contact(name = "Lan", phone = "0912 345 678", otherPhones = "[\"0912345999\"]")) }
        type("912345")
        // Two "Lan" rows for the digits 912345 mean both the spaced main number and the other
        // phone are listed.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Lan").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Lan")[0].performClick()
        rule.onNodeWithText("Bàn phím").assertDoesNotExist()
        // Opening an existing contact leaves prefilledContact null, unlike the add path.
        assertEquals(null, vm.prefilledContact)
    }

    @Test
    fun contactSheetListsInGroupOrderSearchesWithoutAccentsAndOpensTheTappedContact() {
        openDialpad()
        // Inserted out of order. The sheet must still list An, Bình, Tôi, Đức, where "Tôi" is a
        // name not inserted here.
        runBlocking(Dispatchers.IO) { listOf("Đức", "Bình", "An").forEach { vm.repository.insertContact(Contact(name = it, phone = "0281$it")) } }
        rule.onNodeWithContentDescription("Chọn từ danh bạ").performClick()
        val names = listOf("An", "Bình", "Tôi", "Đức")
        rule.waitUntil(5000) { names.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // Sorting the names by their on-screen y and getting the same list back proves they appear
        // from top to bottom in that order.
        assertEquals(names, names.sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y })
        // Typing "duc" must still find "Đức", so the search ignores diacritics, including on Đ.
        // Waiting until "An" disappears shows the filter has been applied.
        rule.onNode(hasSetTextAction()).performTextInput("duc")
        rule.waitUntil(5000) { rule.onAllNodesWithText("An").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Đức").performClick()
        rule.onNodeWithText("Chi tiết liên hệ").assertExists()
        // The detail page shows the tapped contact's phone, confirming that the right contact
        // opened.
        rule.onNodeWithText("0281Đức").assertExists()
    }

    @Test
    fun unknownNumberOffersAddWithThatPhone() {
        openDialpad()
        type("0777")
        rule.onNodeWithText("Thêm vào danh bạ").performClick()
        rule.onNodeWithText("Bàn phím").assertDoesNotExist()
        rule.onNodeWithText("0777").assertExists() // the add form's phone field
    }

    @Test
    fun middleButtonPlacesCallSendsUssdOrAsksForRole() {
        // CALL_PHONE and the dialer role are both granted first, so a plain number is placed
        // through TelecomManager.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        openDialpad()
        type("0901")
        call()
        assertEquals("tel:0901", shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall.address.toString())
        // Cleared through the view model rather than by tapping keys.
        vm.dialpadNumber = ""
        type("*101#")
        call()
        // A code containing * and # goes out as an ACTION_CALL intent instead of a TelecomManager
        // call, with the raw code as the data's scheme-specific part.
        val ussd = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "*101#", ussd.action to ussd.data?.schemeSpecificPart)
        // With the dialer role removed, pressing call again with the same number starts a role
        // request for result.
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_DIALER, app.packageName, Process.myUserHandle())
        call()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun dialIntentOpensDialpadWithItsNumber() {
        // The manifest must resolve ACTION_DIAL to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_DIAL), 0)?.activityInfo?.name)
        open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0901234567")))
        rule.onNodeWithText("0901234567").assertExists()
    }

    @Test
    fun calculatorTakesTimesAndDivideFirstAndRefusesDivisionByZero() {
        openDialpad()
        rule.onNodeWithContentDescription("Máy tính").performClick()
        // Multiplication binds first: 12 + 3 × 4 = 12 + 12 = 24.
        type("12+3×4=")
        rule.onNodeWithText("24").assertExists()
        // C clears the display, then 20 − 6 ÷ 4 = 20 − 1.5 = 18.5, shown with its fraction.
        type("C20−6÷4=")
        rule.onNodeWithText("18.5").assertExists()
        // Dividing by zero shows a message instead of a result.
        type("C1÷0=")
        rule.onNodeWithText("Không thể chia cho 0").assertExists()
    }
}
