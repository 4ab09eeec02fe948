/*
 * Checks QR scanning. The first test runs the app's navigation with CameraStub as the camera:
 * frames without a code keep the scanner open, and a vCard code then leads to the add page with a
 * prefilled contact. The second test calls parseQRText directly on vCard, MECARD, VietQR, tel: and
 * plain text, and compares the ParsedQRData it returns.
 */
package com.selsavel.solienlac.ui.qr

import android.Manifest
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.selsavel.solienlac.FreshDatabase
import com.selsavel.solienlac.MainActivity
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.stubs.CameraStub
import com.selsavel.solienlac.theme.SLiNLCTheme
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.navigation.AppNavigation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStub::class])
class QRScannerTest {
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun scannedVCardOpensAddPrefilled() {
        // The scanner needs the camera permission granted before it starts.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val viewModel = ViewModelProvider(rule.activity)[MainScreenViewModel::class.java]
        lateinit var nav: NavHostController
        // MainActivity's own navigation, recomposed here only to hold its controller.
        rule.activity.setContent { SLiNLCTheme { nav = rememberNavController(); AppNavigation(nav, viewModel) } }
        // An empty white view: frames arrive, but none holds a code.
        CameraStub.picture = null
        // Navigates only once composition is idle, so that the controller has its graph.
        rule.runOnIdle { nav.navigate("qr") }
        rule.onNodeWithText("Quét mã QR").assertExists() // a frame without a code: scanning goes on
        val card = "BEGIN:VCARD\nVERSION:3.0\nFN:Nguyễn Văn An\nTEL:0901234567\nEMAIL:an@example.com\nNOTE:Bạn học\nEND:VCARD"
        // The UTF-8 hint keeps the Vietnamese letters intact in the code. The stub draws the next
        // frame from this matrix.
        CameraStub.picture = QRCodeWriter().encode(card, BarcodeFormat.QR_CODE, 300, 300, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // The result is posted to the main looper, which waitUntil does not run by itself.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); nav.currentDestination?.route == "add" }

        // FN goes whole into name. The phone, email and note fill their own fields.
        assertEquals(Contact(name = "Nguyễn Văn An", phone = "0901234567", email = "an@example.com", note = "Bạn học"), viewModel.prefilledContact)
    }

    @Test
    fun parsesContactBankPhoneAndTextCodes() {
        // Expects CRLF line ends and a TEL parameter to be accepted, and the escaped comma in NOTE
        // to lose its backslash.
        assertEquals(
            ParsedQRData(name = "Trần Bình", phone = "0912000111", email = "b@x.vn", notes = "bạn, cũ", qrType = "vcard"),
            parseQRText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Trần Bình\r\nTEL;TYPE=CELL:0912000111\r\nEMAIL:b@x.vn\r\nNOTE:bạn\\, cũ\r\nEND:VCARD")
        )
        // The MECARD name "Lê,Chi" is expected as "Lê Chi", and the escaped semicolon in NOTE is
        // kept as a plain semicolon.
        assertEquals(
            ParsedQRData(name = "Lê Chi", phone = "0987654321", email = "c@x.vn", notes = "a;b", qrType = "mecard"),
            parseQRText("MECARD:N:Lê,Chi;TEL:0987654321;EMAIL:c@x.vn;NOTE:a\\;b;;")
        )
        // VietQR: 38 = GUID, beneficiary (bank id, account), service; 59 = account name.
        assertEquals(
            ParsedQRData(bankName = "970436", bankAccount = "0011001234567", bankAccountName = "NGUYEN VAN AN", qrType = "bank"),
            parseQRText("00020101021138570010A00000072701270006970436011300110012345670208QRIBFTTA53037045802VN5913NGUYEN VAN AN6304A1B2")
        )
        // A tel: code keeps the number as written, +84 included.
        assertEquals(ParsedQRData(phone = "+84901234567", qrType = "phone"), parseQRText("tel:+84901234567"))
        // Anything that is not recognised goes unchanged into notes as text.
        assertEquals(ParsedQRData(notes = "Wifi mật khẩu 1234", qrType = "text"), parseQRText("Wifi mật khẩu 1234"))
    }
}
