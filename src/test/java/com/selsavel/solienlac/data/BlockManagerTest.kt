/*
 * Checks BlockManager.checkShouldBlock against saved BlockSettings, where an empty reason means
 * the call is let through. The first test covers blocked contacts, known contacts and the
 * number-kind rules; the second covers each carrier's "block" and "only" modes.
 */
package com.selsavel.solienlac.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockManagerTest {
    /**
     * Built on the application context. Settings are saved through it, so they persist from one
     * call to the next.
     */
    private val manager = BlockManager(ApplicationProvider.getApplicationContext())

    private fun reason(phone: String, settings: BlockSettings, contacts: List<Contact> = emptyList()): String {
        // Saving before every check means the settings of an earlier call never leak into this
        // one.
        manager.saveSettings(settings)
        return manager.checkShouldBlock(phone, contacts).reason
    }

    @Test
    fun contactAndNumberKindRules() {
        val friend = Contact(name = "An", phone = "0901234567")
        val blocked = Contact(name = "Bình", phone = "0911111111", otherPhones = "[\"0987654321\"]", isBlocked = true)
        val all = BlockSettings(blockStranger = true, blockService = true, blockInternational = true, blockLandline = true)
        // With every rule off, a blocked contact still blocks. "+84 98 765-4321" matches its other
        // phone "0987654321", so spacing, dashes and the +84 prefix are ignored.
        assertEquals("Danh bạ bị chặn", reason("+84 98 765-4321", BlockSettings(), listOf(blocked)))
        // A number that belongs to a contact passes even with every rule on.
        assertEquals("", reason("+84 (90) 123-4567", all, listOf(friend)))
        assertEquals("Số lạ không có trong danh bạ", reason("0909999999", all))
        // blockStranger is turned off so that the number-kind rules are reached. A 1900 number and
        // the three-digit 113 both count as service numbers.
        assertEquals("Số dịch vụ / Hotline", reason("19001234", all.copy(blockStranger = false)))
        assertEquals("Số dịch vụ / Hotline", reason("113", all.copy(blockStranger = false)))
        assertEquals("Số điện thoại quốc tế", reason("+1 202 555 0100", all.copy(blockStranger = false)))
        // Both a + prefix and a 00 prefix count as international.
        assertEquals("Số điện thoại quốc tế", reason("0044123456789", all.copy(blockStranger = false)))
        // A +84 number with the landline code 24 counts as a landline rather than as
        // international.
        assertEquals("Số điện thoại bàn cố định", reason("+84 24 3826 1234", all.copy(blockStranger = false)))
        // With default settings nothing is blocked.
        assertEquals("", reason("19001234", BlockSettings()))
    }

    @Test
    fun carrierRules() {
        // From these cases: 096 is Viettel, 091 is Vinaphone and 090 is Mobifone, with +84 taking
        // the place of the leading 0.
        assertEquals("Đầu số mạng Viettel (Bị chặn)", reason("0961234567", BlockSettings(blockViettel = "block")))
        assertEquals("Đầu số mạng Vinaphone (Bị chặn)", reason("+84911234567", BlockSettings(blockVina = "block")))
        assertEquals("Đầu số mạng Mobifone (Bị chặn)", reason("0901234567", BlockSettings(blockMobi = "block")))
        // Blocking one carrier leaves the numbers of the others through.
        assertEquals("", reason("0901234567", BlockSettings(blockViettel = "block")))
        // "only" turns away mobile numbers of the other carriers, with its own message.
        assertEquals("Chỉ cho phép cuộc gọi từ mạng Viettel", reason("0911234567", BlockSettings(blockViettel = "only")))
        assertEquals("Chỉ cho phép cuộc gọi từ mạng Vinaphone", reason("0961234567", BlockSettings(blockVina = "only")))
        assertEquals("Chỉ cho phép cuộc gọi từ mạng Mobifone", reason("0961234567", BlockSettings(blockMobi = "only")))
        // Under "only", a landline gets a different message from a mobile of another carrier.
        assertEquals("Chỉ nhận cuộc gọi từ mạng Viettel", reason("0241234567", BlockSettings(blockViettel = "only")))
        // A number from the allowed carrier passes.
        assertEquals("", reason("0961234567", BlockSettings(blockViettel = "only")))
    }
}
