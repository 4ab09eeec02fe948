package com.selsavel.solienlac.data

import android.content.Context
import org.json.JSONArray

/**
 * Rules in checkShouldBlock run in a fixed order and the first match decides the result and its
 * reason.
 */
class BlockManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("block_settings", Context.MODE_PRIVATE)

    /**
     * Missing keys read as "allow" or false. checkShouldBlock only reacts to "block" and "only",
     * so any other carrier value lets calls through.
     */
    fun getSettings(): BlockSettings {
        return BlockSettings(
            blockViettel = prefs.getString("blockViettel", "allow") ?: "allow",
            blockVina = prefs.getString("blockVina", "allow") ?: "allow",
            blockMobi = prefs.getString("blockMobi", "allow") ?: "allow",
            blockLandline = prefs.getBoolean("blockLandline", false),
            blockInternational = prefs.getBoolean("blockInternational", false),
            blockService = prefs.getBoolean("blockService", false),
            blockStranger = prefs.getBoolean("blockStranger", false)
        )
    }

    fun saveSettings(settings: BlockSettings) {
        prefs.edit().apply {
            putString("blockViettel", settings.blockViettel)
            putString("blockVina", settings.blockVina)
            putString("blockMobi", settings.blockMobi)
            putBoolean("blockLandline", settings.blockLandline)
            putBoolean("blockInternational", settings.blockInternational)
            putBoolean("blockService", settings.blockService)
            putBoolean("blockStranger", settings.blockStranger)
        }.apply()
    }

    fun checkShouldBlock(phone: String, contacts: List<Contact>): BlockCheckResult {
        val settings = getSettings()

        // Normalize phone
        val cleanedPhone = phone.replace(Regex("[\\s\\-\\(\\)]"), "")
        // Example: "+84 (90) 123-4567" is cleaned to "+84901234567", then normalized to
        // "0901234567". Contacts match on the raw, cleaned or normalized form, in phone or
        // otherPhones.
        val normalizedPhone = if (cleanedPhone.startsWith("+84")) {
            "0" + cleanedPhone.substring(3)
        } else {
            cleanedPhone
        }

        // Check if exists in contacts
        val existingContact = contacts.find { c ->
            c.phone == phone || c.phone == cleanedPhone || c.phone == normalizedPhone ||
                    parseOtherPhones(c.otherPhones).any { p -> p == phone || p == cleanedPhone || p == normalizedPhone }
        }
        val isAnyContact = existingContact != null

        // a. If phone is in contacts and its isBlocked is true → blocked (reason: "Danh bạ bị chặn")
        if (existingContact != null && existingContact.isBlocked) {
            return BlockCheckResult(true, "Danh bạ bị chặn")
        }

        // b. If blockStranger = true and phone is NOT in any contact → blocked (reason: "Số lạ không có trong danh bạ")
        if (settings.blockStranger && !isAnyContact) {
            return BlockCheckResult(true, "Số lạ không có trong danh bạ")
        }

        // c. If phone matches service regex (1900xxxx, 1800xxxx, or short <6 digits) and blockService = true → blocked (reason: "Số dịch vụ / Hotline")
        val isServicePattern = Regex("^(1900|1800)\\d*$").matches(cleanedPhone) || cleanedPhone.length < 6
        if (isServicePattern && settings.blockService) {
            return BlockCheckResult(true, "Số dịch vụ / Hotline")
        }

        // d. If phone starts with "+" but not "+84", or starts with "00", and blockInternational = true → blocked (reason: "Số điện thoại quốc tế")
        val isInternational = (cleanedPhone.startsWith("+") && !cleanedPhone.startsWith("+84")) || cleanedPhone.startsWith("00")
        if (isInternational && settings.blockInternational) {
            return BlockCheckResult(true, "Số điện thoại quốc tế")
        }

        // e. If the local number starts with "02" and has at least 9 digits, and blockLandline = true → blocked (reason: "Số điện thoại bàn cố định")
        val isLandline = normalizedPhone.startsWith("02") && normalizedPhone.length >= 9
        if (isLandline && settings.blockLandline) {
            return BlockCheckResult(true, "Số điện thoại bàn cố định")
        }

        // f. Carrier check
        val viettelPrefixes = listOf("032", "033", "034", "035", "036", "037", "038", "039", "086", "096", "097", "098")
        val vinaPrefixes = listOf("081", "082", "083", "084", "085", "088", "091", "094")
        val mobiPrefixes = listOf("070", "076", "077", "078", "079", "089", "090", "093")

        // Inputs under 3 characters and "+"-prefixed foreign numbers match no carrier. The three
        // prefix lists share no entries, so at most one flag is true.
        val threeDigitPrefix = if (normalizedPhone.length >= 3) normalizedPhone.substring(0, 3) else ""
        val isViettel = viettelPrefixes.contains(threeDigitPrefix)
        val isVina = vinaPrefixes.contains(threeDigitPrefix)
        val isMobi = mobiPrefixes.contains(threeDigitPrefix)

        // Determine if there is any carrier set to "only"
        val hasOnlyRule = settings.blockViettel == "only" || settings.blockVina == "only" || settings.blockMobi == "only"

        // The carrier checks run Viettel, Vina, then Mobi. The order only decides which reason is
        // returned.
        when {
            // Viettel
            isViettel -> {
                if (settings.blockViettel == "block") {
                    return BlockCheckResult(true, "Đầu số mạng Viettel (Bị chặn)")
                }
            }
            else -> {
                // A number from another known carrier is blocked when Viettel rule is "only"
                if (settings.blockViettel == "only" && (isVina || isMobi)) {
                    return BlockCheckResult(true, "Chỉ cho phép cuộc gọi từ mạng Viettel")
                }
            }
        }

        when {
            // Vina
            isVina -> {
                if (settings.blockVina == "block") {
                    return BlockCheckResult(true, "Đầu số mạng Vinaphone (Bị chặn)")
                }
            }
            else -> {
                if (settings.blockVina == "only" && (isViettel || isMobi)) {
                    return BlockCheckResult(true, "Chỉ cho phép cuộc gọi từ mạng Vinaphone")
                }
            }
        }

        when {
            // Mobi
            isMobi -> {
                if (settings.blockMobi == "block") {
                    return BlockCheckResult(true, "Đầu số mạng Mobifone (Bị chặn)")
                }
            }
            else -> {
                if (settings.blockMobi == "only" && (isViettel || isVina)) {
                    return BlockCheckResult(true, "Chỉ cho phép cuộc gọi từ mạng Mobifone")
                }
            }
        }

        // Numbers outside the "only" carrier (including unknown prefixes) are blocked
        if (hasOnlyRule) {
            if (settings.blockViettel == "only" && !isViettel) {
                return BlockCheckResult(true, "Chỉ nhận cuộc gọi từ mạng Viettel")
            }
            if (settings.blockVina == "only" && !isVina) {
                return BlockCheckResult(true, "Chỉ nhận cuộc gọi từ mạng Vinaphone")
            }
            if (settings.blockMobi == "only" && !isMobi) {
                return BlockCheckResult(true, "Chỉ nhận cuộc gọi từ mạng Mobifone")
            }
        }

        return BlockCheckResult(false, "")
    }

    companion object {
        /**
         * Malformed JSON or blank entries are dropped so one bad contact cannot break the whole check.
         */
        internal fun parseOtherPhones(json: String?): List<String> {
            if (json.isNullOrBlank()) return emptyList()
            return try {
                val arr = JSONArray(json)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val p = arr.optString(i)
                    if (p.isNotBlank()) list.add(p)
                }
                list
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
}
