package com.selsavel.solienlac.ui.incall

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun InCallScreen(contactName: String, phoneNumber: String) {
    Text("Cuộc gọi")
}
