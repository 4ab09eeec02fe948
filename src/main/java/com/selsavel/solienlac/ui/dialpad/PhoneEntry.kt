package com.selsavel.solienlac.ui.dialpad

/**
 * Equality covers all three fields, so one contact with two phones gives two distinct entries.
 */
private data class PhoneEntry(
    val contactId  : Int,
    val contactName: String,
    val phone      : String
)
