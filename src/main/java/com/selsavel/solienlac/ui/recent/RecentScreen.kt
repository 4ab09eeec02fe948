package com.selsavel.solienlac.ui.recent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun RecentScreen(viewModel: MainScreenViewModel, onNavigateToDetail: (Int) -> Unit, onAddContact: () -> Unit) {
    Text("Gần đây")
}
