/*
 * Defines one Room row of the call_history table; id is generated on insert, and timestamp
 * defaults to creation time.
 */
package com.selsavel.solienlac.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_history")
data class CallHistory(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val contactId: Int? = null,
    val name: String,
    val phone: String,
    val type: String,
    val timestamp: Long = System.currentTimeMillis(),
    val duration: Int = 0,
    val blockReason: String = ""
)
