package com.selsavel.solienlac.ui.recent

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constant composable lambdas of this screen live in RecentScreenLambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentScreen(viewModel: MainScreenViewModel, onNavigateToDetail: (Int) -> Unit, onAddContact: () -> Unit) {
    val context = LocalContext.current
    val history by viewModel.callHistory.collectAsState()
    val contacts by viewModel.contacts.collectAsState()
    var showClearDialog by remember { mutableStateOf(false) }
    val timeFormat = remember { SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = RecentScreenLambdas.topBarTitle,
                actions = { IconButton(onClick = { showClearDialog = true }, content = RecentScreenLambdas.clearAllIcon) }
            )
        }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            items(history) { call ->
                val isProblem = call.type == "missed" || call.type == "blocked"
                val typeText = when (call.type) {
                    "incoming" -> "Gọi đến"
                    "outgoing" -> "Gọi đi"
                    "missed" -> "Gọi nhỡ"
                    "blocked" -> if (call.blockReason.isBlank()) "Đã chặn" else "Đã chặn: ${call.blockReason}"
                    else -> call.type
                }
                val duration = if (call.duration > 0) " · %d:%02d".format(call.duration / 60, call.duration % 60) else ""
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // otherPhones is a JSON array, so an exact entry is matched with its quotes.
                            val contact = contacts.find { it.phone == call.phone || it.otherPhones.contains("\"${call.phone}\"") }
                            if (contact != null) {
                                onNavigateToDetail(contact.id)
                            } else {
                                viewModel.prefilledContact = Contact(phone = call.phone)
                                onAddContact()
                            }
                        }
                        .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = call.name.ifBlank { call.phone },
                            color = if (isProblem) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = call.phone,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "$typeText · ${timeFormat.format(Date(call.timestamp))}$duration",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    IconButton(
                        onClick = { viewModel.performCall(context, call.phone) { context.startActivity(it) } },
                        content = RecentScreenLambdas.callBackIcon
                    )
                    IconButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${call.phone}"))) },
                        content = RecentScreenLambdas.smsIcon
                    )
                    IconButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://zalo.me/${call.phone}"))) },
                        content = RecentScreenLambdas.zaloIcon
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
            }
        }
    }

    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = { viewModel.clearCallHistory(); showClearDialog = false }, content = RecentScreenLambdas.clearAllButtonText)
            },
            dismissButton = { TextButton(onClick = { showClearDialog = false }, content = RecentScreenLambdas.cancelButtonText) },
            title = RecentScreenLambdas.clearDialogTitle,
            text = RecentScreenLambdas.clearDialogText
        )
    }
}
