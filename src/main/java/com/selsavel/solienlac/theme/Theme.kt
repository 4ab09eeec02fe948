/*
 * Builds one fixed Material 3 dark color scheme from the palette in Color.kt. SLiNLCTheme supplies
 * it, with the shared Typography, to the content it wraps.
 */
package com.selsavel.solienlac.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Only the slots named here take custom colors. Slots left out, such as onSecondary or onError,
 * keep the darkColorScheme defaults.
 */
private val DeepDarkColorScheme = darkColorScheme(
    primary = PrimaryPurple,
    onPrimary = TextPrimary,
    primaryContainer = PrimaryPurpleLight,
    
    secondary = PrimaryPurpleLight,
    
    background = DeepDarkBackground,
    onBackground = TextPrimary,
    
    surface = DeepDarkSurface,
    onSurface = TextPrimary,
    
    surfaceVariant = DeepDarkSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    
    error = ErrorRed
)

// The app always uses the dark scheme; darkTheme and dynamicColor are accepted but ignored.
@Composable
fun SLiNLCTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The scheme is a top-level val, so it is built once and the same object is reused on every
    // recomposition.
    MaterialTheme(
        colorScheme = DeepDarkColorScheme,
        typography = Typography,
        content = content
    )
}
