/*
 * Looks up an avatar URL for a phone number with a blocking HTTP GET, returning null for other
 * number formats, non-200 responses, an empty or "null" avatar field, or any exception.
 */
package com.selsavel.solienlac.ui.main

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

@Suppress("BlockingMethodInNonBlockingContext")
internal fun requestZaloAvatar(phone: String): String? = try {
    // Keeps only digits and plus signs, so "090 123-4567" becomes "0901234567" before the format
    // check.
    var cleaned = phone.replace("[^0-9+]".toRegex(), "")
    // Only numbers in Vietnamese mobile format are looked up
    if (!cleaned.matches("^(0|\\+84)(3|5|7|8|9)[0-9]{8}$".toRegex())) {
        null
    } else {
        // The system property solienlac.zalo.url points the lookup elsewhere, e.g. at the stand-in in stubs/.
        val url = URL(System.getProperty("solienlac.zalo.url", "https://api.avatar-lookup.example/zalo") + "?phone=" + URLEncoder.encode(cleaned, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // Both timeouts are 5000 ms, so a stalled server ends in the catch branch and yields null.
        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val avatarUrl = json.optString("avatar")
            if (avatarUrl.isNotEmpty() && avatarUrl != "null") avatarUrl else null
        } else null
    }
} catch (e: Exception) {
    e.printStackTrace()
    null
}
