/*
 * Reads vCard text and turns each card into a Contact stored through the view model's repository.
 * The public suspending extension reads the chosen file as UTF-8 and splits it at "END:VCARD" by
 * hand. It matches each line by its prefix, then clears the stored contacts, inserts the new list
 * and shows a result toast on the main dispatcher. The private function parses with ez-vcard
 * instead and inserts contacts one by one, skipping cards whose first phone is blank or already
 * stored, so it adds to the existing list rather than replacing it.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.selsavel.solienlac.data.Contact
import ezvcard.Ezvcard
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Replaces all stored contacts with the ones read from the given vCard file
suspend fun MainScreenViewModel.importContactsFromVcf(context: Context, uri: Uri) {
    try {
        // openInputStream can return null, which leaves vcfStr null, so nothing is imported and no
        // toast appears; use closes the stream once readText has consumed it.
        val vcfStr = context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            reader.readText()
        }
        if (vcfStr != null) {
            val importedContacts = mutableListOf<Contact>()
            // Each piece keeps its card text without the end marker; the tail after the last card
            // has no BEGIN line and is skipped below, e.g. "BEGIN:VCARD\nFN:An\nEND:VCARD\n"
            // yields the card and a lone "\n".
            val vcards = vcfStr.split("END:VCARD")
            
            for (vcard in vcards) {
                if (!vcard.contains("BEGIN:VCARD")) continue
                
                // Every field is reset per card, so a property missing from a card falls back to
                // an empty string, false or the "Khác" category.
                var name = ""
                var lastName = ""
                var phone = ""
                var email = ""
                var address = ""
                var note = ""
                var avatarUri = ""
                var isFavorite = false
                var category = "Khác"
                var otherPhones = ""
                var facebook = ""
                var zalo = ""
                var tiktok = ""
                var bankName = ""
                var bankAccount = ""
                var bankAccountName = ""
                var isBlocked = false
                var isMe = false
                var banksJson = ""
                var gender = ""
                // Splitting on "\n" leaves a trailing "\r" on CRLF files; the trim below removes
                // it before prefix matching.
                val lines = vcard.split("\n")
                for (line in lines) {
                    val trimmedLine = line.trim()
                    when {
                        // The N value is family;given, so "N:Nguyen;An;;;" gives lastName "Nguyen"
                        // and name "An"; only a line starting exactly "N:" matches, not one with
                        // parameters such as "N;CHARSET=...".
                        trimmedLine.startsWith("N:") -> {
                            val parts = trimmedLine.substringAfter("N:").split(";")
                            lastName = parts.getOrNull(0) ?: ""
                            name = parts.getOrNull(1) ?: ""
                        }
                        // Because the check depends on line order, an N: line appearing after FN:
                        // still overwrites what FN: produced.
                        trimmedLine.startsWith("FN:") -> {
                            // Only used when no structured N: name was found
                            if (name.isEmpty() && lastName.isEmpty()) {
                                val fullName = trimmedLine.substringAfter("FN:")
                                // Splits at the last space: "Nguyen Van An" gives lastName "Nguyen
                                // Van" and name "An"; a single word goes entirely to name.
                                val lastSpaceIndex = fullName.lastIndexOf(" ")
                                if (lastSpaceIndex != -1) {
                                    lastName = fullName.substring(0, lastSpaceIndex)
                                    name = fullName.substring(lastSpaceIndex + 1)
                                } else {
                                    name = fullName
                                }
                            }
                        }
                        trimmedLine.startsWith("TEL;") || trimmedLine.startsWith("TEL:") -> {
                            // The first phone number wins
                            if (phone.isEmpty()) {
                                // Taking text after the last colon drops parameters, so
                                // "TEL;TYPE=CELL:0901" gives "0901".
                                phone = trimmedLine.substringAfterLast(":")
                            }
                        }
                        // Unlike the phone, a later EMAIL line overwrites an earlier one, so the
                        // last email wins.
                        trimmedLine.startsWith("EMAIL") -> email = trimmedLine.substringAfterLast(":")
                        // The two-character sequence backslash-n is turned back into a real line
                        // break.
                        trimmedLine.startsWith("NOTE:") -> note = trimmedLine.substringAfter("NOTE:").replace("\\n", "\n")
                        trimmedLine.startsWith("ADR:") -> {
                            // Escaped "\;" and "\n" in a part turn back into ";" and a line break.
                            val parts = trimmedLine.substringAfter("ADR:").split(Regex("(?<!\\\\);")).map { it.replace("\\;", ";").replace("\\n", "\n") }
                            // Part 2 is the street, so "ADR:;;12 Le Loi;Hue;;;VN" gives "12 Le
                            // Loi"; with an empty street all parts are joined, and runs of spaces
                            // from empty parts stay inside the result.
                            address = parts.getOrNull(2) ?: ""
                            if (address.isEmpty()) address = parts.joinToString(" ").trim()
                        }
                        // These app-specific lines are copied raw with no unescaping; each boolean
                        // flag is set only when the value is exactly "true", case-sensitive.
                        trimmedLine.startsWith("X-SLL-AVATAR:") -> avatarUri = trimmedLine.substringAfter("X-SLL-AVATAR:")
                        trimmedLine.startsWith("X-SLL-FAVORITE:") -> isFavorite = trimmedLine.substringAfter("X-SLL-FAVORITE:") == "true"
                        trimmedLine.startsWith("X-SLL-CATEGORY:") -> category = trimmedLine.substringAfter("X-SLL-CATEGORY:")
                        trimmedLine.startsWith("X-SLL-OTHERPHONES:") -> otherPhones = trimmedLine.substringAfter("X-SLL-OTHERPHONES:")
                        trimmedLine.startsWith("X-SLL-FACEBOOK:") -> facebook = trimmedLine.substringAfter("X-SLL-FACEBOOK:")
                        trimmedLine.startsWith("X-SLL-ZALO:") -> zalo = trimmedLine.substringAfter("X-SLL-ZALO:")
                        trimmedLine.startsWith("X-SLL-TIKTOK:") -> tiktok = trimmedLine.substringAfter("X-SLL-TIKTOK:")
                        trimmedLine.startsWith("X-SLL-BANKNAME:") -> bankName = trimmedLine.substringAfter("X-SLL-BANKNAME:")
                        trimmedLine.startsWith("X-SLL-BANKACCOUNT:") -> bankAccount = trimmedLine.substringAfter("X-SLL-BANKACCOUNT:")
                        trimmedLine.startsWith("X-SLL-BANKACCOUNTNAME:") -> bankAccountName = trimmedLine.substringAfter("X-SLL-BANKACCOUNTNAME:")
                        trimmedLine.startsWith("X-SLL-BLOCKED:") -> isBlocked = trimmedLine.substringAfter("X-SLL-BLOCKED:") == "true"
                        trimmedLine.startsWith("X-SLL-ME:") -> isMe = trimmedLine.substringAfter("X-SLL-ME:") == "true"
                        trimmedLine.startsWith("X-SLL-BANKSJSON:") -> banksJson = trimmedLine.substringAfter("X-SLL-BANKSJSON:")
                        trimmedLine.startsWith("X-SLL-GENDER:") -> gender = trimmedLine.substringAfter("X-SLL-GENDER:")
                    }
                }
                
                // A card is kept only if it has a given name or a phone, so one carrying just
                // "N:Tran;;;;" and no TEL is dropped.
                if (name.isNotEmpty() || phone.isNotEmpty()) {
                    importedContacts.add(Contact(
                        name = name,
                        lastName = lastName,
                        phone = phone,
                        email = email,
                        address = address,
                        note = note,
                        avatarUri = avatarUri,
                        isFavorite = isFavorite,
                        category = category,
                        otherPhones = otherPhones,
                        facebook = facebook,
                        zalo = zalo,
                        tiktok = tiktok,
                        bankName = bankName,
                        bankAccount = bankAccount,
                        bankAccountName = bankAccountName,
                        isBlocked = isBlocked,
                        isMe = isMe,
                        banksJson = banksJson,
                        gender = gender
                    ))
                }
            }
            
            // Clearing runs only after the whole file has been parsed, so a read or parse
            // exception leaves stored contacts as they were; a file with no usable cards still
            // clears everything and reports 0.
            repository.clearAllContacts()
            repository.insertContacts(importedContacts)
            
            // Toasts must be shown on the main thread, hence the dispatcher switch from the
            // caller's context.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Khôi phục ${importedContacts.size} liên hệ thành công!",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // Any exception from reading, parsing or the repository ends up here and its message is
        // shown in the error toast.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Lỗi khi khôi phục: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

private fun importContactsFromVcf(vcfText: String, model: MainScreenViewModel) {
    try {
        // all() returns every card in the text, in file order.
        val vcards = Ezvcard.parse(vcfText).all()
        // The snapshot is taken once, so contacts inserted by this loop are not in it and two
        // cards sharing a phone in one file are both inserted.
        val existing = model.contacts.value
        vcards.forEach { vcard ->
            val phone = vcard.telephoneNumbers.firstOrNull()?.text.orEmpty()
            // Only the first telephone is compared, by exact string match against the stored
            // phone.
            if (phone.isBlank() || existing.any { it.phone == phone }) return@forEach
            // The whole formatted name goes into name; no lastName is passed here.
            val name = vcard.formattedName?.value.orEmpty()
            val email = vcard.emails.firstOrNull()?.value.orEmpty()
            // Only the street part of the first address is kept.
            val address = vcard.addresses.firstOrNull()?.streetAddress.orEmpty()
            val note = vcard.notes.firstOrNull()?.value.orEmpty()
            // These property names differ from the X-SLL- ones read above; toBoolean is true only
            // for "true" ignoring case.
            val category = vcard.extendedProperties.firstOrNull { it.propertyName == "X-CATEGORY" }?.value ?: "Khác"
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
            
            // Each card is inserted as soon as it is read, so cards processed before an exception
            // are already stored.
            model.repository.insertContact(
                Contact(
                    name = name, phone = phone, email = email, address = address, note = note,
                    category = category, isFavorite = isFavorite, isBlocked = isBlocked,
                    facebook = facebook, zalo = zalo, tiktok = tiktok,
                    bankName = bankName, bankAccount = bankAccount, bankAccountName = bankAccountName,
                    otherPhones = otherPhones, banksJson = banksJson
                )
            )
        }
    } catch (e: Exception) {
    }
}
