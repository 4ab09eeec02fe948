/*
 * Holds one bank account; BankParser converts lists of these to and from JSON.
 */
package com.selsavel.solienlac.data

data class BankInfo(
    val bankName: String,
    val bankAccount: String,
    val bankAccountName: String
)
