package com.selsavel.solienlac.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leave id at 0 so Room generates it. otherPhones is a JSON array of strings; banksJson and
 * socialMediaJson are JSON lists read by BankParser and SocialMediaInfo.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String = "",
    val lastName: String = "",
    val phone: String = "",
    val otherPhones: String = "",
    val email: String = "",
    val address: String = "",
    val note: String = "",
    val avatarUri: String = "",
    val isFavorite: Boolean = false,
    val category: String = "Khác",
    val facebook: String = "",
    val zalo: String = "",
    val tiktok: String = "",
    val bankName: String = "",
    val bankAccount: String = "",
    val bankAccountName: String = "",
    val isBlocked: Boolean = false,
    val isMe: Boolean = false,
    val banksJson: String = "",
    val gender: String = "",
    val socialMediaJson: String = ""
) {
    // Family name first, as the vCard code writes N and FN.
    val displayName: String
        get() = "$lastName $name".trim()
}
