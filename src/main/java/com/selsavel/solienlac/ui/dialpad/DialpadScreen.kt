package com.selsavel.solienlac.ui.dialpad

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@Composable
fun DialpadScreen(viewModel: MainScreenViewModel, onNavigateToContact: (Int) -> Unit) {
    Text("Bàn phím")
}
