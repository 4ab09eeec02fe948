package com.selsavel.solienlac.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun Avatar(name: String, email: String, gender: String) {
    Text("")
}
