package com.selsavel.solienlac

import com.selsavel.solienlac.data.AppDatabase
import org.junit.rules.ExternalResource

// AppDatabase.INSTANCE outlives a test: each test gets a new database.
object FreshDatabase : ExternalResource() {
    override fun before() = AppDatabase::class.java.getDeclaredField("INSTANCE").run {
        isAccessible = true; (get(null) as AppDatabase?)?.close(); set(null, null)
    }
}
