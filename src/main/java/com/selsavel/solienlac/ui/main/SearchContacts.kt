/*
 * Turns a stream of query strings into a stream of matching contacts; flatMapLatest drops the
 * previous query's contact stream whenever a new query arrives. A blank query passes all contacts
 * through; otherwise each query word must match the name or phone.
 */
package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

@OptIn(ExperimentalCoroutinesApi::class)
fun MainScreenViewModel.searchContacts(searchQuery: Flow<String>): Flow<List<Contact>> = searchQuery.flatMapLatest { query: String ->
    if (query.isBlank()) repository.getAllContacts()
    else {
        val normalized = query.trim().lowercase()
        // Splitting runs after trim, so "an  nguyen" gives ["an", "nguyen"] with no empty parts.
        val parts = normalized.split("\\s+".toRegex())
        // These are index-aligned with parts and computed once per query.
        val asciiParts = parts.map(::removeAccents)
        val source = repository.getAllContacts()

        // Every search word must be found in the displayName or phone, either as typed or without accents
        source.map { list ->
            val out = ArrayList<Contact>(list.size)
            for (c in list) {
                var ok = true
                for (i in parts.indices) {
                    val p = parts[i]
                    val np = asciiParts[i]
                    val inUnicode = c.displayName.contains(p, ignoreCase = true) || c.phone.contains(p, ignoreCase = true)
                    // The accent-free comparison runs only when the typed form fails, and it
                    // recomputes removeAccents on both fields for each contact and word.
                    val inAscii = !inUnicode && (removeAccents(c.displayName).contains(np, ignoreCase = true) || removeAccents(c.phone).contains(np, ignoreCase = true))
                    // One unmatched word rejects the contact and skips the remaining words.
                    if (!inUnicode && !inAscii) { ok = false; break }
                }
                if (ok) out.add(c)
            }
            out
        }
    }
}
