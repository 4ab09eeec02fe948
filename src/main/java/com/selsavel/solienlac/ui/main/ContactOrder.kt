/*
 * Sorts contacts with isMe entries ahead of all others, then orders by displayName using the given
 * Collator, also between two isMe contacts.
 */
package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact

import java.text.Collator

internal class ContactOrder(private val collator: Collator) : Comparator<Contact> {
    override fun compare(c1: Contact, c2: Contact): Int = when {
        c1.isMe && !c2.isMe -> -1
        !c1.isMe && c2.isMe -> 1
        else -> collator.compare(c1.displayName, c2.displayName)
    }
}
