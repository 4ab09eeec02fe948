/*
 * Shows the contact list with a search field, multi-selection and a delete confirmation, and asks
 * for contact, call-log and call permissions when first shown. The contacts, the search query and
 * the selected ids come from the view model as flows. The screen sorts the contacts itself and
 * sends edits, taps and selection changes back through view-model calls. Whether any id is
 * selected switches the top bar between the titled bar with the QR action and a selection bar with
 * share and delete, and it also changes what tapping a row does.
 */
package com.selsavel.solienlac.ui.main

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.Collator
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun MainScreen(viewModel: MainScreenViewModel, onContactClick: (Int) -> Unit, onQrClick: () -> Unit) {
    val context = LocalContext.current
    val contacts by viewModel.contacts.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val selectedIds by viewModel.selectedContactIds.collectAsState()
    // Sorted again only when the contacts list changes. The collator uses Vietnamese rules, so
    // accented names follow that locale's order rather than raw character codes.
    val sorted = remember(contacts) { contacts.sortedWith(ContactOrder(Collator.getInstance(Locale("vi", "VN")))) }
    // Held with plain remember, so an open delete dialog closes after a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }

    // Asked once per screen state: the jobs check these before reading contacts or the call log, or calling.
    var permissionsAsked by rememberSaveable { mutableStateOf(false) }
    // The result callback is empty, so what the user grants or refuses is not handled here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // LaunchedEffect(Unit) runs each time the screen enters composition, and the saved flag stops
    // a recreated screen from asking again.
    LaunchedEffect(Unit) {
        if (!permissionsAsked) {
            permissionsAsked = true
            permissionLauncher.launch(arrayOf(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE
            ))
        }
    }

    Scaffold(
        topBar = {
            if (selectedIds.isEmpty()) {
                // The normal bar, shown while nothing is selected.
                TopAppBar(
                    title = { Text("Danh bạ", fontWeight = FontWeight.Bold) },
                    actions = {
                        IconButton(onClick = onQrClick) { Icon(Icons.Default.QrCodeScanner, contentDescription = "Quét mã QR") }
                    }
                )
            } else {
                // The selection bar. Its title counts the selected ids, and the close icon clears
                // the selection, which brings back the normal bar.
                TopAppBar(
                    title = { Text("Đã chọn ${selectedIds.size}", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { viewModel.clearSelection() }) { Icon(Icons.Default.Close, contentDescription = "Huỷ chọn") }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.shareSelectedContacts(context) }) { Icon(Icons.Default.Share, contentDescription = "Chia sẻ") }
                        IconButton(onClick = { confirmDelete = true }) {
                            // Delete only opens the confirmation dialog, and nothing is removed
                            // until the user confirms.
                            Icon(Icons.Default.Delete, contentDescription = "Xoá", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            // Shows the view model's query and sends each edit back through onSearchQueryChange,
            // so the text shown is the value the flow last emitted.
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onSearchQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Tìm theo tên hoặc số điện thoại") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            LazyColumn(Modifier.fillMaxSize()) {
                // Ids are the item keys, so each id must appear only once, because lazy lists
                // reject repeated keys. The keys also keep each row's state with its contact when
                // the order changes.
                items(sorted, key = { it.id }) { contact ->
                    val selected = contact.id in selectedIds
                    // A long press toggles the contact, which starts a selection when none is
                    // open. The tinted background and the check icon both follow whether the id is
                    // in selectedIds.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
                            .combinedClickable(
                                // While a selection is open, taps add to it or take away from it.
                                onClick = { if (selectedIds.isEmpty()) onContactClick(contact.id) else viewModel.toggleSelection(contact.id) },
                                onLongClick = { viewModel.toggleSelection(contact.id) }
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Avatar(contact.displayName, contact.email, contact.gender)
                        Spacer(Modifier.width(16.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank name shows a "(no name)" placeholder instead of an empty
                            // line.
                            Text(
                                contact.displayName.ifBlank { "(Không tên)" },
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                contact.phone,
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        if (selected) Icon(Icons.Default.CheckCircle, contentDescription = "Đã chọn", tint = MaterialTheme.colorScheme.primary)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
                }
            }
        }
    }

    // The message reads selectedIds as they are when the dialog is shown.
    if (confirmDelete) {
        // Confirm closes the dialog first and then calls deleteSelectedContacts with the context.
        // Dismissing or cancelling only closes it and keeps the selection.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Xoá liên hệ", fontWeight = FontWeight.Bold) },
            text = { Text("Bạn chắc chắn muốn xoá ${selectedIds.size} liên hệ đã chọn?") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteSelectedContacts(context) }) {
                    Text("Xoá", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Huỷ") } },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
