package com.selsavel.solienlac.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun CarrierBlockSelector(carrierName: String, selectedOption: String, onOptionSelected: (String) -> Unit) {
    Text("")
}
