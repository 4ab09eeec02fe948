package com.selsavel.solienlac.service

import android.telecom.Call
import android.telecom.VideoProfile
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

    private val _callState = MutableStateFlow(Call.STATE_DISCONNECTED)
    val callState: StateFlow<Int> = _callState

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            _callState.value = state
        }
    }

    fun setInBackground(background: Boolean) {
        _isInBackground.value = background
    }

    // A new call opens in the foreground; null ends the current one.
    fun setCall(call: Call?) {
        _currentCall.value?.unregisterCallback(callback)
        call?.registerCallback(callback)
        _callState.value = call?.state ?: Call.STATE_DISCONNECTED
        _isInBackground.value = false
        _currentCall.value = call
    }

    fun answer() {
        _currentCall.value?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun hangUp() {
        _currentCall.value?.disconnect()
    }
}
