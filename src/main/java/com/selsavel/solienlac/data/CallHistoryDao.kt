/*
 * Room DAO over call_history: one query streams all rows newest first, while the others insert and
 * delete synchronously.
 */
package com.selsavel.solienlac.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {
    @Query("SELECT * FROM call_history ORDER BY timestamp DESC")
    fun getAllHistory(): Flow<List<CallHistory>>

    /**
     * REPLACE overwrites any row with the same id; the return value is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHistory(history: CallHistory): Long

    @Query("DELETE FROM call_history")
    fun clearHistory(): Int

    @Query("DELETE FROM call_history WHERE id = :id")
    fun deleteHistoryById(id: Int): Int
}
