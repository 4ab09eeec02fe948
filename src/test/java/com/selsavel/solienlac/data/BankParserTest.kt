/*
 * Checks BankParser: a list survives conversion to JSON and back, an empty list gives "", and
 * blank or truncated text gives an empty list. In an array, a non-object element is skipped and a
 * missing field defaults to "".
 */
package com.selsavel.solienlac.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BankParserTest {
    @Test
    fun roundTripBlankAndMalformed() {
        val banks = listOf(BankInfo("VCB", "0011", "NGUYEN VAN AN"), BankInfo("ACB", "22", ""))
        assertEquals(banks, BankParser.parseBanksJson(BankParser.toBanksJson(banks)))
        assertEquals("", BankParser.toBanksJson(emptyList()))
        assertEquals(emptyList<BankInfo>(), BankParser.parseBanksJson("  "))
        assertEquals(emptyList<BankInfo>(), BankParser.parseBanksJson("[{\"bankName\":"))
        assertEquals(listOf(BankInfo("MB", "", "")), BankParser.parseBanksJson("[1, {\"bankName\":\"MB\"}]"))
    }
}
