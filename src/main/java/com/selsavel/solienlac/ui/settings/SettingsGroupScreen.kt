/*
 * Lets the user add and remove custom contact groups. The list comes from the view model's
 * customGroups flow, while the new-name text field is local state held only by this screen. Adding
 * and deleting go straight to the view model. The rows on screen change only when that flow emits
 * again, because the screen never edits a copy of its own. An empty list shows a placeholder line
 * instead of the card.
 */
package com.selsavel.solienlac.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.ui.main.MainScreenViewModel

/**
 * Deleting a group moves its contacts to "Khác" (deleteCustomGroup).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsGroupScreen(viewModel: MainScreenViewModel, onNavigateBack: () -> Unit) {
    // Re-read on every emission. Rows appear in the order of this list, since the screen does no
    // sorting.
    val groups by viewModel.customGroups.collectAsState()
    // Kept with remember, so the typed name survives recomposition but is lost once the screen
    // leaves composition.
    var newGroup by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Quản lý nhóm", fontWeight = FontWeight.Bold) },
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
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The name is trimmed before the call and the field is cleared right after it,
            // whatever addCustomGroup decides: typing "  Nhà " passes "Nhà" and leaves an empty
            // field.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the field fill the row and leaves the add button its natural
                // size at the end.
                OutlinedTextField(
                    value = newGroup,
                    onValueChange = { newGroup = it },
                    label = { Text("Tên nhóm mới") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // addCustomGroup ignores blank names and names already in the list.
                IconButton(onClick = { viewModel.addCustomGroup(newGroup.trim()); newGroup = "" }) {
                    Icon(Icons.Filled.Add, contentDescription = "Thêm nhóm", tint = MaterialTheme.colorScheme.primary)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            if (groups.isEmpty()) {
                Text("Chưa có nhóm nào", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            } else {
                SettingsCard {
                    // A divider is drawn before every row except the first, so n groups get n − 1
                    // dividers: three groups show two lines.
                    groups.forEachIndexed { index, group ->
                        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(group, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                            // Deletes by name on a single tap. The row disappears once
                            // customGroups emits a list without it.
                            IconButton(onClick = { viewModel.deleteCustomGroup(group) }) {
                                // Putting the group name in the description lets screen readers
                                // and UI tests tell the delete buttons apart.
                                Icon(Icons.Filled.Delete, contentDescription = "Xóa nhóm $group", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
}
