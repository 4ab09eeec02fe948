package com.selsavel.solienlac

import android.app.Application
import com.selsavel.solienlac.data.Contact

class SoLienLacApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun writeContactToDevice(contact: Contact) {
    }

    suspend fun syncFromDeviceToApp() {
    }

    suspend fun syncToDeviceFromApp() {
    }

    companion object {
        lateinit var instance: SoLienLacApp
            private set
    }
}
