package com.selsavel.solienlac.ui.main

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun MainScreen(viewModel: MainScreenViewModel, onContactClick: (Int) -> Unit, onQrClick: () -> Unit) {
    val contacts by viewModel.contacts.collectAsState()
    LazyColumn {
        items(contacts) { Text(it.displayName) }
    }
}
