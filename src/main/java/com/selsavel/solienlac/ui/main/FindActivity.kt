package com.selsavel.solienlac.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

// The Activity behind a chain of ContextWrappers, or null.
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
