package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact

import ezvcard.Ezvcard

/**
 * Parses every vCard in the text and inserts each as a contact, skipping cards whose first phone
 * number is blank or already present.
 */
private fun importContactsFromVcf(vcfText: String, model: MainScreenViewModel) {
    try {
        val vcards = Ezvcard.parse(vcfText).all()
        // Read once before the loop, so duplicates are checked against contacts present at the
        // start.
        val existing = model.contacts.value
        vcards.forEach { vcard ->
            val phone = vcard.telephoneNumbers.firstOrNull()?.text.orEmpty()
            // Only the first TEL is compared, by exact text, so "090 123" and "090123" count as
            // different numbers.
            if (phone.isBlank() || existing.any { it.phone == phone }) return@forEach
            val name = vcard.formattedName?.value.orEmpty()
            val email = vcard.emails.firstOrNull()?.value.orEmpty()
            val address = vcard.addresses.firstOrNull()?.streetAddress.orEmpty()
            val note = vcard.notes.firstOrNull()?.value.orEmpty()
            // A card without X-CATEGORY gets the fixed default category.
            val category = vcard.extendedProperties.firstOrNull { it.propertyName == "X-CATEGORY" }?.value ?: "Khác"
            // toBoolean gives true only for "true", ignoring case; any other value, like "1",
            // gives false.
            val isFavorite = vcard.extendedProperties.firstOrNull { it.propertyName == "X-IS-FAVORITE" }?.value?.toBoolean() ?: false
            val isBlocked = vcard.extendedProperties.firstOrNull { it.propertyName == "X-IS-BLOCKED" }?.value?.toBoolean() ?: false
            
            // Social fields
            val facebook = vcard.extendedProperties.firstOrNull { it.propertyName == "X-FACEBOOK" }?.value ?: ""
            val zalo = vcard.extendedProperties.firstOrNull { it.propertyName == "X-ZALO" }?.value ?: ""
            val tiktok = vcard.extendedProperties.firstOrNull { it.propertyName == "X-TIKTOK" }?.value ?: ""
            
            // Bank and extra phone fields read from extended properties
            val bankName = vcard.extendedProperties.firstOrNull { it.propertyName == "X-BANK-NAME" }?.value ?: ""
            val bankAccount = vcard.extendedProperties.firstOrNull { it.propertyName == "X-BANK-ACCOUNT" }?.value ?: ""
            val bankAccountName = vcard.extendedProperties.firstOrNull { it.propertyName == "X-BANK-ACCOUNT-NAME" }?.value ?: ""
            val otherPhones = vcard.extendedProperties.firstOrNull { it.propertyName == "X-OTHER-PHONES" }?.value ?: ""
            val banksJson = vcard.extendedProperties.firstOrNull { it.propertyName == "X-BANKS-JSON" }?.value ?: ""
            
            model.repository.insertContact(
                Contact(
                    name = name, phone = phone, email = email, address = address, note = note,
                    category = category, isFavorite = isFavorite, isBlocked = isBlocked,
                    facebook = facebook, zalo = zalo, tiktok = tiktok,
                    bankName = bankName, bankAccountNumber = bankAccount, bankAccountName = bankAccountName,
                    otherPhones = otherPhones, banksJson = banksJson
                )
            )
        }
    } catch (e: Exception) {
    }
}
