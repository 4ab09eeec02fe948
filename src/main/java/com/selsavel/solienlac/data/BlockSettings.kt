/*
 * Holds blocking choices: three string-valued fields defaulting to "allow" and four flags
 * defaulting to false.
 */
package com.selsavel.solienlac.data

data class BlockSettings(
    val blockViettel: String = "allow",
    val blockVina: String = "allow",
    val blockMobi: String = "allow",
    val blockLandline: Boolean = false,
    val blockInternational: Boolean = false,
    val blockService: Boolean = false,
    val blockStranger: Boolean = false
)
