/*
 * Shows the cloud-sync settings page by collecting five state flows from MainScreenViewModel and
 * redrawing whenever any of them emits, so the view model holds all state and this screen only
 * reads it and forwards taps. When signed out, only the account card with a sign-in button
 * appears. Once signed in, the card shows the name and email, and below it come the last-sync
 * line, a progress bar while a sync runs, and the backup and restore buttons. Sign-out, backup and
 * restore are each disabled while isSyncing is true, so none of them can be started again until
 * the view model clears the flag.
 */
package com.selsavel.solienlac.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Google account is the view model's simulation: signing in only flips a stored flag, and
 * the "Drive" is a local copy of the contacts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsCloudScreen(viewModel: MainScreenViewModel, onNavigateBack: () -> Unit) {
    // Taken during composition so the Toast callbacks below still have a Context whenever the view
    // model invokes them.
    val context = LocalContext.current
    // collectAsState turns each flow into Compose state, and reading it through by makes this
    // composable recompose when that flow emits.
    val isSignedIn by viewModel.isGoogleSignedIn.collectAsState()
    val userName by viewModel.googleUserName.collectAsState()
    val userEmail by viewModel.googleUserEmail.collectAsState()
    // Nullable: null selects the "Chưa đồng bộ lần nào" text below; any other value is passed to
    // Date, so it counts milliseconds since the epoch.
    val lastSyncTime by viewModel.lastSyncTime.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Đồng bộ đám mây", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Quay lại")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsCard {
                Column(modifier = Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The card branches on the flag alone: userName and userEmail are shown
                    // exactly as given, so blank values appear as empty lines when signed in.
                    if (isSignedIn) {
                        Text(userName, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(userEmail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // Disabled during a sync, so the account cannot be dropped while a backup
                        // or restore is still running.
                        TextButton(onClick = { viewModel.simulateGoogleLogout() }, enabled = !isSyncing) { Text("Đăng xuất") }
                    } else {
                        Text("Chưa đăng nhập tài khoản Google", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Button(onClick = { viewModel.simulateGoogleLogin() }) { Text("Đăng nhập Google") }
                    }
                }
            }
            // Everything below the card exists only when signed in, so backup and restore cannot
            // be reached while signed out.
            if (isSignedIn) {
                // Formats in the device's default locale and time zone, and HH is a 24-hour clock:
                // a sync at 2:05 pm shows as 14:05, followed by day/month/year.
                Text(
                    lastSyncTime?.let { "Đồng bộ lần cuối: " + SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.getDefault()).format(Date(it)) }
                        ?: "Chưa đồng bộ lần nào",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // No progress value is passed, so the bar is indeterminate and only signals that
                // isSyncing is true.
                if (isSyncing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
                }
                Button(
                    onClick = {
                        viewModel.simulateBackupToDrive {
                            // Shown only when the view model calls back. The callback carries no
                            // result, so the same message appears on every invocation.
                            Toast.makeText(context, "Đã sao lưu lên Google Drive", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = !isSyncing,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Sao lưu lên Drive") }
                // The restore callback receives the number of restored contacts, which goes
                // straight into the message: a count of 3 shows "Đã khôi phục 3 liên hệ".
                OutlinedButton(
                    onClick = {
                        viewModel.simulateRestoreFromDrive { count ->
                            Toast.makeText(context, "Đã khôi phục $count liên hệ", Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = !isSyncing,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Khôi phục từ Drive") }
            }
        }
    }
}
