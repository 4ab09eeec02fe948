/*
 * Converts between a list of BankInfo and JSON array text. A blank string and an empty list map to
 * each other, so the '' column default reads as no banks.
 */
package com.selsavel.solienlac.data

import org.json.JSONArray
import org.json.JSONObject

object BankParser {
    fun parseBanksJson(jsonStr: String): List<BankInfo> {
        if (jsonStr.isBlank()) return emptyList()
        val banks = mutableListOf<BankInfo>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped, and a missing key becomes "".
                val obj = arr.optJSONObject(i) ?: continue
                banks.add(
                    BankInfo(
                        bankName = obj.optString("bankName", ""),
                        bankAccount = obj.optString("bankAccount", ""),
                        bankAccountName = obj.optString("bankAccountName", "")
                    )
                )
            }
        } catch (e: Exception) {
            // When the JSON is malformed, entries parsed before the error are kept and the rest
            // are dropped.
            e.printStackTrace()
        }
        return banks
    }

    fun toBanksJson(banks: List<BankInfo>): String {
        // An empty list returns "" rather than "[]", which matches the blank check in
        // parseBanksJson.
        if (banks.isEmpty()) return ""
        val arr = JSONArray()
        for (b in banks) {
            val obj = JSONObject()
            obj.put("bankName", b.bankName)
            obj.put("bankAccount", b.bankAccount)
            obj.put("bankAccountName", b.bankAccountName)
            arr.put(obj)
        }
        return arr.toString()
    }
}
