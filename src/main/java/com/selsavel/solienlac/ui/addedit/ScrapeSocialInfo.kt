/*
 * Fills in a newly added social entry with scraped profile data and swaps the result into a list
 * held in Compose state.
 */
package com.selsavel.solienlac.ui.addedit

import androidx.compose.runtime.MutableState
import com.selsavel.solienlac.data.SocialMediaInfo
import com.selsavel.solienlac.utils.SocialMediaUtils

suspend fun scrapeSocialInfo(newInfo: SocialMediaInfo, socialList: MutableState<List<SocialMediaInfo>>) {
    val normalizedUrl = SocialMediaUtils.normalizeUrl(newInfo.platform, newInfo.link)
    val scrapeTarget = newInfo.copy(link = normalizedUrl)
    val scrapedInfo = SocialMediaUtils.extractProfileData(scrapeTarget)
    
    // The normalized URL is used only for scraping. finalInfo keeps the link exactly as it was
    // entered and takes only the name and avatar from the scrape.
    val finalInfo = newInfo.copy(
        accountName = scrapedInfo.accountName,
        avatarUrl = scrapedInfo.avatarUrl
    )
    
    // Replace the exact entry that was added (by identity) with the scraped version
    socialList.value = socialList.value.map {
        // The list is read after the suspending scrape. If the entry was removed meanwhile,
        // nothing matches and the list is reassigned unchanged.
        if (it === newInfo) finalInfo else it
    }
}
