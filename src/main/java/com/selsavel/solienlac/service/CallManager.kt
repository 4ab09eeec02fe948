package com.selsavel.solienlac.service

import android.telecom.Call
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the call that the in-call service hands over, for MainActivity and InCallScreen.
 */
object CallManager {
    private val _currentCall = MutableStateFlow<Call?>(null)
    val currentCall: StateFlow<Call?> = _currentCall

    private val _isInBackground = MutableStateFlow(false)
    val isInBackground: StateFlow<Boolean> = _isInBackground

    fun setInBackground(background: Boolean) {
        _isInBackground.value = background
    }
}
