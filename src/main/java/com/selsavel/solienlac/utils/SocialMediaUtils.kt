/*
 * Turns user-entered social handles or links into full URLs, then fetches those pages to fill in a
 * display name and avatar. normalizeUrl builds the link that extractProfileData later accepts only
 * if it begins with "http". extractProfileData never throws on a failed fetch. It falls back to
 * the fields already on the SocialMediaInfo.
 */
package com.selsavel.solienlac.utils

import com.selsavel.solienlac.data.SocialMediaInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

object SocialMediaUtils {
    fun normalizeUrl(platform: String, input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ""

        val p = platform.lowercase()
        val isFullUrl = trimmed.startsWith("http://") || trimmed.startsWith("https://") || 
                        trimmed.contains(".com/") || trimmed.contains(".me/") || trimmed.contains(".net/")

        if (isFullUrl) {
            return if (trimmed.startsWith("http")) trimmed else "https://$trimmed"
        }

        // For an unknown platform the trimmed text is returned unchanged. With no scheme,
        // extractProfileData skips it.
        return when (p) {
            "facebook" -> "https://facebook.com/$trimmed"
            "x", "twitter" -> "https://x.com/${trimmed.removePrefix("@")}"
            "instagram" -> "https://instagram.com/$trimmed"
            "telegram" -> "https://t.me/${trimmed.removePrefix("@")}"
            "linkedin" -> "https://linkedin.com/in/$trimmed"
            "threads" -> "https://threads.net/@${trimmed.removePrefix("@")}"
            "zalo" -> "https://zalo.me/$trimmed"
            "tiktok" -> "https://tiktok.com/@${trimmed.removePrefix("@")}"
            else -> trimmed 
        }
    }

    /**
     * The network call runs on the IO dispatcher, so this can be called from the main thread.
     */
    suspend fun extractProfileData(info: SocialMediaInfo): SocialMediaInfo = withContext(Dispatchers.IO) {
        if (!info.link.startsWith("http")) return@withContext info

        var extractedName = ""
        var extractedAvatar = ""

        try {
            // A desktop browser user agent is sent and the request gives up after 5000 ms.
            val doc = Jsoup.connect(info.link)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36")
                .timeout(5000)
                .get()

            // Get Name & Avatar from Meta tags
            extractedAvatar = doc.select("meta[property=og:image]").first()?.attr("content") ?: ""
            
            // OG Title is often "Name | Platform" or just "Name"
            val rawTitle = doc.select("meta[property=og:title]").first()?.attr("content") ?: doc.title()
            extractedName = try {
                // Strip platform suffixes and the "(@handle)" part from the title
                rawTitle.replace(" | Facebook", "")
                    .replace(" - Facebook", "")
                    .replace(" | LinkedIn", "")
                    .replace(" (@" + info.link.substringAfterLast("/") + ")", "")
            } catch (e: Exception) {
                e.printStackTrace()
                rawTitle
            }
        } catch (e: Exception) {
            // A network, timeout or parse failure lands here. Anything extracted before the
            // failure is kept.
            e.printStackTrace()
        }

        // Only accountName and avatarUrl change. A blank result keeps the existing value.
        return@withContext info.copy(
            accountName = extractedName.ifBlank { info.accountName },
            avatarUrl = extractedAvatar.ifBlank { info.avatarUrl }
        )
    }
}
