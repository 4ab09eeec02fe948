/*
 * Displays a short-duration toast with a fixed error message on the given context.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import android.widget.Toast

private fun showShareFailure(context: Context) {
    Toast.makeText(context, "Lỗi khi chia sẻ", Toast.LENGTH_SHORT).show()
}
