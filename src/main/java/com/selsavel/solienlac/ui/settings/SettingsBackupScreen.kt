package com.selsavel.solienlac.ui.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.main.importContactsFromVcf
import com.selsavel.solienlac.ui.main.showBackupError
import com.selsavel.solienlac.ui.main.showBackupSuccess
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val vcfTypes = arrayOf("text/x-vcard", "text/vcard")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsBackupScreen(viewModel: MainScreenViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled picker gives a null uri, and nothing happens.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/x-vcard")) { uri ->
        uri?.let { viewModel.exportContactsToVcf(it, context) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importContactsFromVcf(it, context) }
    }
    // The restore clears and inserts on the calling thread, so it runs on IO.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch(Dispatchers.IO) { viewModel.importContactsFromVcf(context, it) } }
    }
    // The sync runs whatever the answer: without the permissions it reads and writes nothing.
    val syncPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.syncDeviceContacts(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sao lưu & khôi phục", fontWeight = FontWeight.Bold) },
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
            SettingsCard {
                SettingsEntry(Icons.Filled.FileUpload, "Xuất tệp .vcf", "Lưu toàn bộ danh bạ vào tệp bạn chọn") {
                    exportLauncher.launch("SoLienLac.vcf")
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.FileDownload, "Nhập tệp .vcf", "Thêm các liên hệ trong tệp vào danh bạ") {
                    importLauncher.launch(vcfTypes)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Restore, "Khôi phục từ tệp .vcf", "Thay thế toàn bộ danh bạ bằng nội dung tệp") {
                    restoreLauncher.launch(vcfTypes)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                SettingsEntry(Icons.Filled.Save, "Sao lưu nhanh", "Ghi danh bạ vào tệp SoLienLac_Backup.vcf của ứng dụng") {
                    scope.launch {
                        val file = withContext(Dispatchers.IO) { viewModel.exportContactsToVcf(context) }
                        if (file != null) showBackupSuccess(context) else showBackupError(context, IOException("không ghi được tệp sao lưu"))
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            SettingsCard {
                SettingsEntry(Icons.Filled.Sync, "Đồng bộ danh bạ máy", "Lấy danh bạ của máy vào ứng dụng và ghi danh bạ ứng dụng vào máy") {
                    syncPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
                }
            }
        }
    }
}
