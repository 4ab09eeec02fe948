/*
 * Holds fields parsed from a QR code; every field defaults to empty, and qrType defaults to
 * "text".
 */
package com.selsavel.solienlac.ui.qr

data class ParsedQRData(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val bankName: String = "",
    val bankAccount: String = "",
    val bankAccountName: String = "",
    val notes: String = "",
    val qrType: String = "text"
)
