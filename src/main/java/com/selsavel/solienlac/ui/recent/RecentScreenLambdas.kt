/*
 * Holds fixed composable lambdas for the recent-calls screen: button labels, the clear-history
 * dialog's title and text, a two-line top bar title, and action icons. Because they are vals of a
 * singleton object, each lambda is created once and the same instance is handed out on every
 * recomposition. Colors come from MaterialTheme, so they follow the surrounding theme.
 */
package com.selsavel.solienlac.ui.recent

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.R

/**
 * Silences the lint warning that these stored composable lambdas are not skippable.
 */
@Suppress("NonSkippableComposable")
internal object RecentScreenLambdas {
  /**
   * Typed with a RowScope receiver so it fits the content slot of a Material3 Button or
   * TextButton.
   */
  internal val clearAllButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "Xoá hết") }

  internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "Huỷ") }

  internal val clearDialogTitle: @Composable (() -> Unit) = {
      Text(text = "Xoá lịch sử")
    }

  internal val clearDialogText: @Composable (() -> Unit) = { Text(text = "Bạn chắc chắn muốn xoá toàn bộ lịch sử cuộc gọi?") }

  /**
   * Stacks a bold title over a smaller subtitle, left-aligned, with the subtitle muted by
   * onSurfaceVariant.
   */
  internal val topBarTitle: @Composable (() -> Unit) = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Nhật ký cuộc gọi",
            fontWeight = FontWeight.ExtraBold
            )
        Text(
            text = "Lịch sử các cuộc gọi gần đây",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
            )
      }
    }

  /**
   * No size modifier, so Icon's default 24dp applies, and the error color marks it as destructive.
   */
  internal val clearAllIcon: @Composable (() -> Unit) = {
      Icon(
          imageVector = Icons.Default.DeleteSweep,
          contentDescription = "Xoá hết",
          tint = MaterialTheme.colorScheme.error
          )
    }

  /**
   * The call, SMS and Zalo icons share a 20dp size.
   */
  internal val callBackIcon: @Composable (() -> Unit) = {
      Icon(
          imageVector = Icons.Default.Call,
          contentDescription = "Gọi lại",
          tint = MaterialTheme.colorScheme.primary,
          modifier = Modifier.size(20.dp)
          )
    }

  internal val smsIcon: @Composable (() -> Unit) = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.Message,
          contentDescription = "SMS",
          tint = MaterialTheme.colorScheme.tertiary,
          modifier = Modifier.size(20.dp)
          )
    }

  /**
   * Drawn with Image rather than Icon, so the drawable keeps its own colors and is not tinted.
   */
  internal val zaloIcon: @Composable (() -> Unit) = {
      Image(
          painter = painterResource(id = R.drawable.ic_zalo),
          contentDescription = "Zalo",
          modifier = Modifier.size(20.dp)
          )
    }

  }
