package com.selsavel.solienlac.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A contact's socialMediaJson holds a JSON array of these, each an object with exactly these keys.
 */
data class SocialMediaInfo(
    val platform: String,
    val link: String,
    val accountName: String = "",
    val avatarUrl: String = ""
) {
    companion object {
        /**
         * Never throws, as BankParser.parseBanksJson: blank or malformed input gives an empty list.
         */
        fun parseSocialJson(jsonStr: String): List<SocialMediaInfo> {
            if (jsonStr.isBlank()) return emptyList()
            val list = mutableListOf<SocialMediaInfo>()
            try {
                val arr = JSONArray(jsonStr)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    list.add(
                        SocialMediaInfo(
                            platform = obj.optString("platform", ""),
                            link = obj.optString("link", ""),
                            accountName = obj.optString("accountName", ""),
                            avatarUrl = obj.optString("avatarUrl", "")
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

        // An empty list is written as "", the column default.
        fun toSocialJson(list: List<SocialMediaInfo>): String {
            if (list.isEmpty()) return ""
            val arr = JSONArray()
            for (s in list) {
                arr.put(
                    JSONObject()
                        .put("platform", s.platform)
                        .put("link", s.link)
                        .put("accountName", s.accountName)
                        .put("avatarUrl", s.avatarUrl)
                )
            }
            return arr.toString()
        }
    }
}
