package com.selsavel.solienlac.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun SettingsScreen(viewModel: MainScreenViewModel, onNavigate: (String) -> Unit) {
    Text("Cài đặt")
}
