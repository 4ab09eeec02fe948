package com.selsavel.solienlac.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun SettingsBackupScreen(viewModel: MainScreenViewModel, onNavigateBack: () -> Unit) {
    Text("Sao lưu")
}
