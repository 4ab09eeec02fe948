package com.selsavel.solienlac.service

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import com.selsavel.solienlac.MainActivity
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.CallHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Telecom binds this service while the app is the default dialer. Incoming calls pass the block
 * rules first; any other call goes to CallManager and brings MainActivity up.
 */
class CallService : InCallService() {
    private val scope = MainScope()

    override fun onCallAdded(call: Call) {
        if (call.state != Call.STATE_RINGING) {
            show(call)
            return
        }
        scope.launch {
            val db = AppDatabase.getDatabase(this@CallService)
            val number = call.details.handle?.schemeSpecificPart ?: ""
            val contacts = db.contactDao().getAllContacts().first()
            val result = BlockManager(this@CallService).checkShouldBlock(number, contacts)
            if (!result.blocked) {
                show(call)
                return@launch
            }
            call.reject(false, null)
            val name = contacts.find { it.phone == number || number in BlockManager.parseOtherPhones(it.otherPhones) }?.displayName
            withContext(Dispatchers.IO) {
                db.callHistoryDao().insertHistory(
                    CallHistory(name = name ?: number, phone = number, type = "blocked", blockReason = result.reason)
                )
            }
        }
    }

    private fun show(call: Call) {
        CallManager.setCall(call)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        if (CallManager.currentCall.value == call) CallManager.setCall(null)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
