/*
 * Shows a fixed about page: a top bar with a back button and a title, above a scrollable column
 * with a bold heading and a multi-paragraph body text.
 */
package com.selsavel.solienlac.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsAboutScreen(
    onNavigateBack: () -> Unit
) {
    // Scaffold passes paddingValues that cover the top bar's height. The Column applies them
    // before verticalScroll, so the content starts below the bar. The 16 dp padding comes after
    // verticalScroll, so that margin sits inside the scrolled content and moves with the text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Về chúng tôi") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts. The
                        // contentDescription is the label that screen readers announce.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Quay lại")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // fontWeight overrides the weight that comes with titleMedium, so the heading is bold.
            Text("Về Số Liên Lạc", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))
            // The body is a single concatenated string. "\n\n" separates paragraphs and a single
            // "\n" forces a line break. The Column scrolls once the text is taller than the
            // screen.
            Text(
                "Mọi người có nhiều tài khoản mạng xã hội, SđT, web, .. nên khó để lưu vào 1 nơi tiện lợi.\n\n" +
                "Đối với các tính năng trên iPhone thì đã có tính năng này.\nNGOÀI ra iPhone còn có thể liên kết với Album ảnh để tạo thành thư tín điện tử.\n\n" +
                "Tuy nhiên trên Android thì chưa thấy có tính năng này. Nhờ đó mà Số Liên Lạc ra đời để giúp dùng Điện thoại Android " +
                "cũng có ý tưởng như vậy.\n\n" +
                "Tuy vẫn còn thô sơ nhưng tính năng dần dần được hoàn thiện. Mong sẽ là người bạn đồng hành cùng các bạn.\n\n" +
                "Cảm ơn các bạn đã tải App",
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
