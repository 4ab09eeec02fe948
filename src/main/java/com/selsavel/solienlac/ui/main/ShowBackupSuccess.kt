/*
 * Shows a short toast confirming that a backup succeeded.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import android.widget.Toast

internal fun showBackupSuccess(context: Context) {
    Toast.makeText(context, "Sao lưu thành công!", Toast.LENGTH_SHORT).show()
}
