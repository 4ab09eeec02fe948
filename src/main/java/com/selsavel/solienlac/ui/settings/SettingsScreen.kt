/*
 * Builds the settings home page, plus the two building blocks the other settings screens reuse.
 * SettingsScreen lists five entries in one card, and a tap on an entry passes a route string to
 * onNavigate. The screen does no navigation itself, so the caller must map "settings_backup",
 * "settings_cloud", "settings_groups", "settings_blocking" and "settings_about" to screens.
 * SettingsCard wraps any content in a rounded panel, and SettingsEntry draws one clickable row
 * with an icon, a title and a subtitle.
 */
package com.selsavel.solienlac.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.ui.main.MainScreenViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: MainScreenViewModel, onNavigate: (String) -> Unit) {
    // The top bar has no navigation icon, unlike the sub-screens, which take an onNavigateBack
    // callback.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Cài đặt", fontWeight = FontWeight.Bold) }) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Dividers are placed by hand between entries, so adding an entry also means adding a
            // divider before it.
            SettingsCard {
                SettingsEntry(Icons.Filled.Backup, "Sao lưu & khôi phục", "Xuất, nhập tệp .vcf và đồng bộ danh bạ máy") { onNavigate("settings_backup") }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Cloud, "Đồng bộ đám mây", "Sao lưu và khôi phục qua Google Drive") { onNavigate("settings_cloud") }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Group, "Quản lý nhóm", "Thêm hoặc xóa nhóm liên hệ") { onNavigate("settings_groups") }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Block, "Chặn cuộc gọi", "Số lạ, số dịch vụ, quốc tế, nhà mạng") { onNavigate("settings_blocking") }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Info, "Về chúng tôi", "Giới thiệu Số Liên Lạc") { onNavigate("settings_about") }
            }
        }
    }
}

// The flat grouped panel of SettingsBlockScreen.
@Composable
internal fun SettingsCard(content: @Composable () -> Unit) {
    // Elevation is 0 dp and the container uses the surface colour, so the panel stands out by
    // colour contrast against the background rather than by a shadow.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)
    ) {
        // The content sits in a Column, so callers pass rows one after another and add their own
        // dividers, as SettingsScreen does.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { content() }
    }
}

/**
 * The whole row is the click target. Padding comes after clickable in the modifier chain, so the
 * 12 dp above and below lies inside the touch area.
 */
@Composable
internal fun SettingsEntry(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null, so screen readers announce only the title text beside the icon.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the text column the width left after the icon and spacer, so long
        // titles and subtitles wrap inside the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
