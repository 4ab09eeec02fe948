/*
 * Describes the bottom navigation destinations, each tying a route string to an icon and a display
 * title; because the class is sealed, the set is limited to the four objects declared here.
 */
package com.selsavel.solienlac.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Titles are fixed Vietnamese strings written inline, not loaded from resources.
 */
sealed class BottomNavItem(
    val route: String,
    val icon: ImageVector,
    val title: String
) {
    object Contacts : BottomNavItem("contacts", Icons.Default.Person, "Danh bạ")
    object Dialpad : BottomNavItem("dialpad", Icons.Default.Dialpad, "Bàn phím")
    object Settings : BottomNavItem("settings", Icons.Default.Settings, "Cài đặt")
    object Recent : BottomNavItem("recent", Icons.Default.DateRange, "Gần đây")
}
