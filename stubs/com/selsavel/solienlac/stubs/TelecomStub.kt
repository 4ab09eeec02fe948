// Stand-in for the device's Telecom under Robolectric: binds the app's InCallService, makes the android.telecom.Call objects it receives and carries out answer, reject and hang-up.
package com.selsavel.solienlac.stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.selsavel.solienlac.service.CallService
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object TelecomStub {
    private lateinit var service: IInCallService
    private val calls = HashMap<String, ParcelableCall>()

    /** Starts CallService and binds it as Telecom does, through its IInCallService binder. */
    fun register(): InCallService {
        val inCallService = Robolectric.setupService(CallService::class.java)
        // Robolectric pre-creates a Phone without an adapter; Telecom's own adapter replaces it.
        InCallService::class.java.getDeclaredField("mPhone").apply { isAccessible = true }.set(inCallService, null)
        service = IInCallService.Stub.asInterface(inCallService.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        calls.clear()
        service.setInCallAdapter(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
            when (method.name) {
                "answerCall" -> setState(args[0] as String, Call.STATE_ACTIVE)
                "rejectCall", "disconnectCall" -> setState(args[0] as String, Call.STATE_DISCONNECTED)
            }
            null
        } as IInCallAdapter)
        shadowOf(Looper.getMainLooper()).idle()
        return inCallService
    }

    /** Hands the service a new ringing call from number. */
    fun makeIncomingCall(number: String) {
        val id = "call${calls.size + 1}"
        calls[id] = ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(Call.STATE_RINGING)
            .setHandle(Uri.fromParts("tel", number, null))
            .setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .createParcelableCall()
        service.addCall(calls[id])
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun setState(id: String, state: Int) {
        calls[id] = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(calls[id]).setState(state).createParcelableCall()
        service.updateCall(calls[id])
    }
}
