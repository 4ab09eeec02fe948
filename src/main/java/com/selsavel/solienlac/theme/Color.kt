/*
 * Holds the app's shared color constants. Only the deep dark palette and the accent, text and
 * error colors feed the color scheme in Theme.kt.
 */
package com.selsavel.solienlac.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is ARGB with alpha FF, so every color is fully opaque.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)

// Deep Dark Theme
val DeepDarkBackground = Color(0xFF0B0E14)
val DeepDarkSurface = Color(0xFF161B22)
val DeepDarkSurfaceVariant = Color(0xFF1E2530)

val PrimaryPurple = Color(0xFF6236FF)
val PrimaryPurpleLight = Color(0xFF8665FF)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFA0A5AE)

val SuccessGreen = Color(0xFF00C853)
val ErrorRed = Color(0xFFFF3D00)
