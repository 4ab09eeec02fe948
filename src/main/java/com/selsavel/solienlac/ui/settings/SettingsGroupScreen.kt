package com.selsavel.solienlac.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun SettingsGroupScreen(viewModel: MainScreenViewModel, onNavigateBack: () -> Unit) {
    Text("Nhóm")
}
