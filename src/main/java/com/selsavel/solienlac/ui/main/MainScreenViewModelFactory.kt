/*
 * Builds MainScreenViewModel for ViewModelProvider, passing it the repository, call history DAO,
 * block manager and context that the factory holds; any other requested class is rejected.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.CallHistoryDao
import com.selsavel.solienlac.data.DataRepository

class MainScreenViewModelFactory(
    private val repository: DataRepository,
    private val callHistoryDao: CallHistoryDao,
    private val blockManager: BlockManager,
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This is true for MainScreenViewModel itself or any of its supertypes, so the unchecked
        // cast below always succeeds when this branch runs.
        if (modelClass.isAssignableFrom(MainScreenViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainScreenViewModel(repository, callHistoryDao, blockManager, context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
