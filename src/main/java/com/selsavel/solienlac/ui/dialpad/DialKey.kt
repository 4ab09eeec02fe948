package com.selsavel.solienlac.ui.dialpad

/**
 * Usable only inside this file; two keys are equal when both digit and letters match.
 */
private data class DialKey(val digit: String, val letters: String)
