/*
 * Shows a short toast reporting a failed backup, including the exception's message.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import android.widget.Toast

internal fun showBackupError(context: Context, e: Exception) {
    Toast.makeText(context, "Lỗi khi sao lưu: ${e.message}", Toast.LENGTH_SHORT).show()
}
