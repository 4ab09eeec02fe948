/*
 * Sorts each emitted contact list by display name, ranking names into three groups first and using
 * Vietnamese collation within a group.
 */
package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<List<Contact>>.sortedByNameGroup(): Flow<List<Contact>> = this

    .map { contactList ->

        val viCollator = Collator.getInstance(Locale("vi", "VN"))

        // Names starting with a Latin letter first, then digits, then the rest; each group in Vietnamese order
        contactList.sortedWith(Comparator { a, b ->

            fun group(name: String): Int {
                val letters = name.filter { it.isLetter() }
                // Names with no letters, including empty or digit-only ones, get group 3, so "123"
                // sorts after "Zed".
                if (letters.isEmpty()) return 3
                val c = letters[0].lowercaseChar()
                return when {
                    c in 'a'..'z' -> 1
                    // Group 2 needs a first letter outside a..z plus a leading digit: "1 Đức" gets
                    // 2, while "1 An" gets 1.
                    name[0].isDigit() -> 2
                    else -> 3
                }
            }

            val ga = group(a.displayName)
            val gb = group(b.displayName)
            // Ranks are 1 to 3, so the difference cannot overflow.
            if (ga != gb) return@Comparator ga - gb

            viCollator.compare(a.displayName, b.displayName)

        })

    }
