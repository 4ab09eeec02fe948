/*
 * Shows the current call full screen: the caller's name and number, plus a status line derived
 * from CallManager.callState. The state is collected as Compose state, so each change recomposes
 * the status text and decides whether the answer button appears. The buttons call straight into
 * CallManager. Minimize passes true to setInBackground, answer appears only while the call is
 * ringing, and hang-up is always shown.
 */
package com.selsavel.solienlac.ui.incall

import android.telecom.Call
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.service.CallManager

/**
 * Full-screen call view over the app; the Surface keeps touches from reaching the screens below.
 */
@Composable
fun InCallScreen(contactName: String, phoneNumber: String) {
    val state by CallManager.callState.collectAsState()
    // Any state not listed, such as dialing or connecting, shows the connecting text.
    val stateText = when (state) {
        Call.STATE_RINGING -> "Cuộc gọi đến"
        Call.STATE_ACTIVE -> "Đang trong cuộc gọi"
        Call.STATE_HOLDING -> "Đang giữ máy"
        Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> "Đã kết thúc"
        else -> "Đang kết nối..."
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = 96.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With an empty name the number appears as the title and again below it. ifEmpty,
                // unlike ifBlank, keeps a name made only of spaces.
                Text(contactName.ifEmpty { phoneNumber }, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Text(phoneNumber, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                Text(stateText, color = MaterialTheme.colorScheme.primary)
            }
            // SpaceEvenly spreads out two or three buttons, depending on whether the answer button
            // is present.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                CallButton(Icons.Filled.KeyboardArrowDown, "Thu nhỏ", MaterialTheme.colorScheme.surfaceVariant) { CallManager.setInBackground(true) }
                if (state == Call.STATE_RINGING) {
                    // A fixed colour rather than a theme colour, so the answer button looks the
                    // same in every theme.
                    CallButton(Icons.Filled.Call, "Trả lời", Color(0xFF4CAF50), CallManager::answer)
                }
                CallButton(Icons.Filled.CallEnd, "Kết thúc", MaterialTheme.colorScheme.error, CallManager::hangUp)
            }
        }
    }
}

@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // A fixed 64 dp size with white content on the given container colour. The label becomes the
    // icon's content description for accessibility.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp),
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White)
    ) {
        Icon(icon, contentDescription = label)
    }
}
