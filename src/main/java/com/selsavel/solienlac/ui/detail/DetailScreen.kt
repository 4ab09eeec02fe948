package com.selsavel.solienlac.ui.detail

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selsavel.solienlac.data.BankInfo
import com.selsavel.solienlac.data.BankParser
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.SocialMediaInfo
import com.selsavel.solienlac.ui.main.Avatar
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.utils.SocialMediaUtils
import kotlinx.coroutines.flow.first

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(viewModel: MainScreenViewModel, contactId: Int?, onNavigateBack: () -> Unit, onEdit: (Int) -> Unit) {
    val context = LocalContext.current
    val contact = remember(contactId) { contactId?.let { viewModel.getContactById(it) } }?.collectAsState()?.value
    // getContactById starts at null before the row is read, so "not found" waits for the database's answer.
    var missing by remember(contactId) { mutableStateOf(contactId == null) }
    LaunchedEffect(contactId) { if (contactId != null) missing = viewModel.repository.getContactById(contactId).first() == null }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Chi tiết liên hệ", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Quay lại") }
                },
                actions = {
                    if (contact != null) {
                        IconButton(onClick = { viewModel.toggleFavorite(contact) }) {
                            if (contact.isFavorite) Icon(Icons.Default.Star, contentDescription = "Bỏ yêu thích", tint = Color(0xFFFFC107))
                            else Icon(Icons.Default.StarBorder, contentDescription = "Yêu thích")
                        }
                        IconButton(onClick = { onEdit(contact.id) }) { Icon(Icons.Default.Edit, contentDescription = "Sửa") }
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "Xoá", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        if (contact == null) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                if (missing) Text("Không tìm thấy liên hệ", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Scaffold
        }
        val otherPhones = remember(contact.otherPhones) { BlockManager.parseOtherPhones(contact.otherPhones) }
        val banks = remember(contact) {
            BankParser.parseBanksJson(contact.banksJson) +
                listOfNotNull(BankInfo(contact.bankName, contact.bankAccount, contact.bankAccountName)
                    .takeIf { contact.bankName.isNotBlank() || contact.bankAccount.isNotBlank() })
        }
        val socials = remember(contact) {
            SocialMediaInfo.parseSocialJson(contact.socialMediaJson) +
                listOf("Facebook" to contact.facebook, "Zalo" to contact.zalo, "TikTok" to contact.tiktok)
                    .filter { it.second.isNotBlank() }.map { SocialMediaInfo(it.first, it.second) }
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (contact.avatarUri.isNotBlank()) {
                AsyncImage(
                    model = contact.avatarUri,
                    contentDescription = "Ảnh đại diện",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(96.dp).clip(CircleShape)
                )
            } else {
                Avatar(contact.displayName, contact.email, contact.gender, 96.dp)
            }
            Text(contact.displayName.ifBlank { "(Không tên)" }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                ActionButton(Icons.Default.Call, "Gọi", MaterialTheme.colorScheme.primary) {
                    viewModel.performCall(context, contact.phone) { context.startActivity(it) }
                }
                ActionButton(Icons.AutoMirrored.Filled.Message, "Nhắn tin", MaterialTheme.colorScheme.tertiary) {
                    context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${contact.phone}")))
                }
                ActionButton(Icons.Default.Block, if (contact.isBlocked) "Bỏ chặn" else "Chặn", MaterialTheme.colorScheme.error) {
                    viewModel.toggleBlock(contact)
                }
            }
            Section("Thông tin") {
                listOf(
                    "Điện thoại" to contact.phone, "Email" to contact.email, "Địa chỉ" to contact.address,
                    "Ghi chú" to contact.note, "Nhóm" to contact.category, "Giới tính" to contact.gender
                ).plus(otherPhones.map { "Số khác" to it })
                    .filter { it.second.isNotBlank() }
                    .forEach { (label, value) -> Field(label, value) }
            }
            if (banks.isNotEmpty()) Section("Ngân hàng") {
                banks.forEach { Field(it.bankName, listOf(it.bankAccount, it.bankAccountName).filter(String::isNotBlank).joinToString(" - ")) }
            }
            if (socials.isNotEmpty()) Section("Mạng xã hội") {
                socials.forEach { info ->
                    Field(info.platform, info.accountName.ifBlank { info.link }) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SocialMediaUtils.normalizeUrl(info.platform, info.link))))
                    }
                }
            }
        }
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("Xoá liên hệ", fontWeight = FontWeight.Bold) },
                text = { Text("Bạn chắc chắn muốn xoá liên hệ này?") },
                confirmButton = {
                    TextButton(onClick = { confirmDelete = false; viewModel.deleteContact(context, contact); onNavigateBack() }) {
                        Text("Xoá", color = MaterialTheme.colorScheme.error)
                    }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Huỷ") } },
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}

@Composable
private fun ActionButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = tint)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title.uppercase(), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
            content()
        }
    }
}

@Composable
private fun Field(label: String, value: String, onClick: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(2.dp))
        Text(value, color = if (onClick != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
    }
}
