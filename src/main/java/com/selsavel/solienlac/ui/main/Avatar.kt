/*
 * Draws a round contact badge at a chosen size and falls back to a person icon when the name gives
 * no letter.
 */
package com.selsavel.solienlac.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A filled circle with the name's first letter, coloured by gender ("Nam", "Nữ", else the theme's primary).
@Composable
fun Avatar(name: String, email: String, gender: String, size: Dp = 48.dp) {
    val color = when (gender) {
        "Nam" -> Color(0xFF1E88E5)
        "Nữ" -> Color(0xFFE91E63)
        else -> MaterialTheme.colorScheme.primary
    }
    Box(Modifier.size(size).background(color, CircleShape), contentAlignment = Alignment.Center) {
        // Trimming first stops leading spaces from becoming the initial, and a blank name yields
        // null and so the icon.
        val initial = name.trim().firstOrNull()
        if (initial == null) {
            // The icon is 60% of the circle, 28.8 dp at the default 48 dp.
            Icon(Icons.Default.Person, contentDescription = null, tint = Color.White, modifier = Modifier.size(size * 0.6f))
        } else {
            // The letter scales with the circle at 40% of the diameter, so the default 48 dp gives
            // 19.2 sp.
            Text(initial.uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        }
    }
}
