/*
 * Renders the call-blocking settings screen as a scaffold with a back-arrow top bar over one card
 * of switch rows and per-carrier selectors. Every control reads its value from the view model's
 * blockSettings state. On change, it passes a copy of that whole settings object, with one field
 * replaced, to updateBlockSettings. The screen holds no state of its own, so what it shows changes
 * only when the collected state emits a new value and the screen recomposes.
 */
package com.selsavel.solienlac.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsavel.solienlac.ui.main.MainScreenViewModel

/**
 * The opt-in is required because the Material 3 TopAppBar used below is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsBlockScreen(
    viewModel: MainScreenViewModel,
    onNavigateBack: () -> Unit
) {
    // collectAsState keeps the flow subscribed while this composable is in composition and
    // recomposes on each emission. Every callback below builds its copy from the value read at the
    // most recent composition, so fields not being changed are passed through exactly as last
    // seen.
    val blockSettings by viewModel.blockSettings.collectAsState()

    // The innerPadding from Scaffold is applied to the content column so that the card starts
    // below the top bar rather than underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cài đặt chặn cuộc gọi", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The content description gives screen readers a label for the icon-only
                        // back button. The button itself simply calls onNavigateBack.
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
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The zero default elevation on the surface colour makes the card look flat. Only the
            // 16dp rounded shape and the inner padding mark it off from the background.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)
            ) {
                // spacedBy inserts 4dp between every child of this column, including dividers,
                // spacers and the header text, not only between the controls.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Chặn số lạ
                    BlockToggleRow(
                        title = "Chặn số lạ (không có trong danh bạ)",
                        subtitle = "Tự động chặn cuộc gọi từ số không lưu",
                        checked = blockSettings.blockStranger,
                        onCheckedChange = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockStranger = newVal))
                        }
                    )
                    // The divider changes only the list's appearance. Each switch row writes its
                    // own single field, so reordering the rows does not alter which setting a
                    // switch updates.
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // Chặn số dịch vụ
                    BlockToggleRow(
                        title = "Chặn số dịch vụ / Hotline",
                        subtitle = "Chặn tổng đài (1900, 1800) hoặc số ngắn < 6 số",
                        checked = blockSettings.blockService,
                        onCheckedChange = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockService = newVal))
                        }
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // Chặn số quốc tế
                    BlockToggleRow(
                        title = "Chặn số quốc tế",
                        subtitle = "Chặn cuộc gọi bắt đầu bằng +, ngoại trừ +84",
                        checked = blockSettings.blockInternational,
                        onCheckedChange = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockInternational = newVal))
                        }
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // Chặn số điện thoại bàn
                    BlockToggleRow(
                        title = "Chặn số điện thoại bàn",
                        subtitle = "Chặn cuộc gọi từ số cố định (02...)",
                        checked = blockSettings.blockLandline,
                        onCheckedChange = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockLandline = newVal))
                        }
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // With the column's 4dp spacing on both sides, this 8dp spacer leaves 4 + 8 +
                    // 4 = 16dp between the last divider and the carrier header.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("QUY TẮC CHẶN THEO NHÀ MẠNG DI ĐỘNG", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                    // Likewise 4 + 4 + 4 = 12dp separates the header from the first carrier
                    // selector.
                    Spacer(modifier = Modifier.height(4.dp))

                    // Viettel
                    CarrierBlockSelector(
                        carrierName = "Mạng Viettel",
                        selectedOption = blockSettings.blockViettel,
                        onOptionSelected = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockViettel = newVal))
                        }
                    )
                    // Each carrier selector gets the current value of its own carrier field. Its
                    // callback replaces only that field, leaving the other carriers and the
                    // switches unchanged.
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // Vinaphone
                    CarrierBlockSelector(
                        carrierName = "Mạng Vinaphone",
                        selectedOption = blockSettings.blockVina,
                        onOptionSelected = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockVina = newVal))
                        }
                    )
                    // No divider follows the last selector, so the card ends directly after the
                    // final carrier row and its 16dp padding.
                    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)

                    // Mobifone
                    CarrierBlockSelector(
                        carrierName = "Mạng Mobifone",
                        selectedOption = blockSettings.blockMobi,
                        onOptionSelected = { newVal ->
                            viewModel.updateBlockSettings(blockSettings.copy(blockMobi = newVal))
                        }
                    )
                }
            }
        }
    }
}
