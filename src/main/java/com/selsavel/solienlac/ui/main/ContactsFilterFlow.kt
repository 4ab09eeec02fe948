/*
 * Wraps a contact-list flow so each upstream emission is re-filtered to contacts matching every
 * query word before it is passed on. The two word lists are parallel: entry i of normalizedWords
 * is the accent-free form of queryLower's entry i.
 */
package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactsFilterFlow(
    private val source: Flow<List<Contact>>,
    private val queryLower: List<String>,
    private val normalizedWords: List<String>,
) : Flow<List<Contact>> {
    override suspend fun collect(collector: FlowCollector<List<Contact>>) {
        source.collect { contacts ->
            val filtered = contacts.filter { contact ->
                val nameLower = contact.displayName.lowercase()
                val phone = contact.phone
                val nameNorm = removeAccents(nameLower)
                // Every query word must match the name, the phone or the accent-free name
                queryLower.indices.all { i ->
                    val orig = queryLower[i]
                    // normalizedWords needs at least as many entries as queryLower; an empty query
                    // keeps every contact, since all returns true on no indices.
                    val norm = normalizedWords[i]
                    nameLower.contains(orig) || phone.contains(orig) || nameNorm.contains(norm)
                }
            }
            collector.emit(filtered)
        }
    }
}
