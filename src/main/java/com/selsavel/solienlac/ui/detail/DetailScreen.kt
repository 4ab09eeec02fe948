package com.selsavel.solienlac.ui.detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun DetailScreen(viewModel: MainScreenViewModel, contactId: Int?, onNavigateBack: () -> Unit, onEdit: (Int) -> Unit) {
    Text("Chi tiết")
}
