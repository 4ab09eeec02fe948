/*
 * Wraps the intent in a system chooser, starts it, then clears the model's selection.
 */
package com.selsavel.solienlac.ui.main

import android.content.Context
import android.content.Intent

private fun launchShareChooser(context: Context, intent: Intent, model: MainScreenViewModel) {
    context.startActivity(Intent.createChooser(intent, "Chia sẻ danh bạ"))
    // Runs once startActivity returns, not after the user finishes sharing.
    model.clearSelection()
}
