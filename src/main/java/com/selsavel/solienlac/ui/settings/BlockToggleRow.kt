package com.selsavel.solienlac.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun BlockToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Text("")
}
