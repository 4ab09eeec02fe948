/*
 * Outcome of a block check: the block decision and its reason text.
 */
package com.selsavel.solienlac.data

data class BlockCheckResult(
    val blocked: Boolean,
    val reason: String
)
