/*
 * Builds the app shell: a Scaffold whose bottom bar switches between four tab routes with an
 * action button in the middle, and a NavHost that maps each route string to its screen, with every
 * screen sharing one MainScreenViewModel. Bar taps and screen callbacks drive
 * navController.navigate or popBackStack. The current back-stack entry then decides which tab is
 * highlighted and whether the bar is shown at all. Tab screens pad their bottom by a remembered
 * bar height that is captured from the Scaffold padding. Whenever the view model's ussdResult is
 * non-null, a result dialog is drawn over whichever screen is current, and closing it sets the
 * field back to null.
 */
package com.selsavel.solienlac.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.ui.addedit.AddEditScreen
import com.selsavel.solienlac.ui.detail.DetailScreen
import com.selsavel.solienlac.ui.dialpad.DialpadScreen
import com.selsavel.solienlac.ui.main.MainScreen
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.qr.QRScannerScreen
import com.selsavel.solienlac.ui.recent.RecentScreen
import com.selsavel.solienlac.ui.settings.SettingsAboutScreen
import com.selsavel.solienlac.ui.settings.SettingsBackupScreen
import com.selsavel.solienlac.ui.settings.SettingsBlockScreen
import com.selsavel.solienlac.ui.settings.SettingsCloudScreen
import com.selsavel.solienlac.ui.settings.SettingsGroupScreen
import com.selsavel.solienlac.ui.settings.SettingsScreen

/**
 * The opt-in is required because WindowInsets.isImeVisible is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppNavigation(navController: NavHostController, viewModel: MainScreenViewModel) {
    // Collecting the back-stack entry as state makes this function recompose after every
    // navigation, so the highlighted tab and the bar's visibility follow the current screen.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the registered route pattern, such as "detail/{contactId}" rather than "detail/5",
    // so only the plain tab routes can match a bottom item; it is null before the graph has a
    // destination.
    val currentRoute = navBackStackEntry?.destination?.route
    // The order matters: the action button is inserted just before index 2, giving five slots:
    // Contacts, Dialpad, button, Recent, Settings.
    val bottomNavItems = listOf(BottomNavItem.Contacts, BottomNavItem.Dialpad, BottomNavItem.Recent, BottomNavItem.Settings)
    
    // While the soft keyboard is open, the bar is removed so it does not ride up above the
    // keyboard.
    val isKeyboardVisible = WindowInsets.isImeVisible
    // Only show bottom nav bar on main tabs AND when keyboard is hidden
    val showBottomBar = bottomNavItems.any { it.route == currentRoute } && !isKeyboardVisible

    // This holds the last non-zero bar height so tab content keeps the same bottom inset after the
    // bar disappears, for example when the keyboard opens, and the layout does not jump.
    var rememberedBottomPadding by remember { mutableStateOf(0.dp) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (showBottomBar) {
                // Every item sets indicatorColor to transparent, so selection shows only through
                // icon and text colour.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    tonalElevation = 8.dp
                ) {
                    // The index-2 check draws the extra action button and then falls through, so
                    // the Recent item is still drawn right after it.
                    bottomNavItems.forEachIndexed { index, item ->
                        if (index == 2) {
                            // Middle Button is dynamic
                            NavigationBarItem(
                                icon = { 
                                    val isDialpad = currentRoute == BottomNavItem.Dialpad.route && !viewModel.isCalculatorMode
                                    Box(
                                        modifier = Modifier
                                            .size(56.dp)
                                            .background(
                                                if (isDialpad) Color(0xFF4CAF50) else MaterialTheme.colorScheme.primary, 
                                                CircleShape
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            if (isDialpad) Icons.Filled.Call else Icons.Filled.Add, 
                                            if (isDialpad) "Gọi" else "Thêm", 
                                            Modifier.size(32.dp), 
                                            tint = Color.White
                                        )
                                    }
                                },
                                label = null,
                                selected = false,
                                onClick = { 
                                    val isDialpad = currentRoute == BottomNavItem.Dialpad.route && !viewModel.isCalculatorMode
                                    if (isDialpad) {
                                        // An empty dialed number makes the green button do
                                        // nothing.
                                        if (viewModel.dialpadNumber.length > 0) {
                                            // performCall gets the context and the number, and
                                            // hands back an intent through this callback; the
                                            // callback starts that intent from the nav
                                            // controller's context.
                                            viewModel.performCall(navController.context, viewModel.dialpadNumber) { intent ->
                                                navController.context.startActivity(intent)
                                            }
                                        }
                                    } else {
                                        // Outside the dialpad, or on it while the view model is in
                                        // calculator mode, the same button opens a blank
                                        // add-contact screen.
                                        navController.navigate("add")
                                    }
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    indicatorColor = Color.Transparent
                                )
                            )
                        }
                        // Selection is an exact match on the route pattern; the bar is hidden on
                        // non-tab routes anyway, so at most one item is ever selected.
                        val isSelected = currentRoute == item.route
                        NavigationBarItem(
                            icon = { Icon(item.icon, item.title) },
                            label = { Text(item.title) },
                            selected = isSelected,
                            onClick = { 
                                navController.navigate(item.route) { 
                                    // Popping back to the graph's start destination, with
                                    // saveState, keeps the stack to the start screen plus one tab,
                                    // and stores the state of the popped tab.
                                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                                    // This stops a second copy of the tab being pushed when the
                                    // user taps the tab that is already showing.
                                    launchSingleTop = true
                                    // This brings back the state saved by popUpTo, so returning to
                                    // a tab restores where the user left it.
                                    restoreState = true 
                                } 
                            },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.primary,
                                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    selectedTextColor = MaterialTheme.colorScheme.primary,
                                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                    indicatorColor = Color.Transparent
                                )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        val currentBottomPadding = innerPadding.calculateBottomPadding()
        // The padding is copied only when it is above zero; when the bar is hidden the Scaffold
        // reports 0.dp, and copying that would erase the remembered height.
        if (currentBottomPadding > 0.dp) {
            // Writing Compose state here, during composition, is what lets the tab wrappers below
            // read the updated value.
            rememberedBottomPadding = currentBottomPadding
        }

        // The dialog is drawn after the NavHost in this Box, so it sits on top of any route.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Contacts is the start destination, so it is also the destination that popUpTo in the
            // bar returns to.
            NavHost(
                navController = navController, 
                startDestination = BottomNavItem.Contacts.route,
                modifier = Modifier.fillMaxSize()
            ) {
                // Only the four tab screens get the remembered bottom padding; the other routes
                // hide the bar and use the full height.
                composable(BottomNavItem.Contacts.route) { 
                    Box(modifier = Modifier.padding(bottom = rememberedBottomPadding), contentAlignment = Alignment.TopStart) {
                        // A contact id opens "detail/<id>", and the second callback opens the QR
                        // scanner.
                        MainScreen(viewModel, { id -> navController.navigate("detail/$id") }, { navController.navigate("qr") }) 
                    }
                }
                composable(BottomNavItem.Dialpad.route) { 
                    Box(modifier = Modifier.padding(bottom = rememberedBottomPadding), contentAlignment = Alignment.TopStart) {
                        // The dialpad sends -1 to mean "no existing contact", which opens add; any
                        // other id opens that contact's detail screen.
                        DialpadScreen(viewModel) { id -> if (id == -1) navController.navigate("add") else navController.navigate("detail/$id") }
                    }
                }
                composable(BottomNavItem.Recent.route) { 
                    Box(modifier = Modifier.padding(bottom = rememberedBottomPadding), contentAlignment = Alignment.TopStart) {
                        // The Recent screen can open a contact's details or start a new contact.
                        RecentScreen(viewModel, { id -> navController.navigate("detail/$id") }, { navController.navigate("add") }) 
                    }
                }
                composable(BottomNavItem.Settings.route) { 
                    Box(modifier = Modifier.padding(bottom = rememberedBottomPadding), contentAlignment = Alignment.TopStart) {
                        // Settings passes a raw route string straight to navigate, so it must
                        // match one of the settings_* routes registered below or navigation will
                        // fail.
                        SettingsScreen(viewModel) { route -> navController.navigate(route) } 
                    }
                }
                // Each settings subpage closes itself by popping back to the settings tab.
                composable("settings_backup") { SettingsBackupScreen(viewModel) { navController.popBackStack() } }
                composable("settings_cloud") { SettingsCloudScreen(viewModel) { navController.popBackStack() } }
                composable("settings_groups") { SettingsGroupScreen(viewModel) { navController.popBackStack() } }
                composable("settings_blocking") { SettingsBlockScreen(viewModel) { navController.popBackStack() } }
                composable("settings_about") { SettingsAboutScreen { navController.popBackStack() } }
                // The scanned fields are put into a Contact on the shared view model, because the
                // "add" route carries no arguments. Then "add" replaces the scanner, since
                // popUpTo("qr") inclusive removes it, and going back from the add screen skips the
                // scanner.
                composable("qr") { QRScannerScreen(viewModel, { navController.popBackStack() }) { name, phone, email, bankName, bankAccount, bankAccountName, note -> viewModel.prefilledContact = Contact(name = name, phone = phone, email = email, note = note, bankName = bankName, bankAccount = bankAccount, bankAccountName = bankAccountName); navController.navigate("add") { popUpTo("qr") { inclusive = true } } } }
                // The add route passes no contact id, unlike the edit route below.
                composable("add") { AddEditScreen(viewModel) { navController.popBackStack() } }
                // The path argument arrives as a string; if it is missing or not a number,
                // toIntOrNull gives null, and AddEditScreen receives a null id.
                composable("edit/{contactId}") { backStackEntry -> val id = backStackEntry.arguments?.getString("contactId")?.toIntOrNull(); AddEditScreen(viewModel, id) { navController.popBackStack() } }
                // The id is parsed the same way as for edit. The edit callback pushes "edit/<id>"
                // on top of this screen, so popping the edit screen returns to these details.
                composable("detail/{contactId}") { backStackEntry -> val id = backStackEntry.arguments?.getString("contactId")?.toIntOrNull(); DetailScreen(viewModel, id, { navController.popBackStack() }) { navController.navigate("edit/$it") } }
            }
            
            // Global USSD Result Dialog
            viewModel.ussdResult?.let { result ->
                AlertDialog(
                    onDismissRequest = { viewModel.ussdResult = null },
                    title = { Text("Kết quả USSD", fontWeight = FontWeight.Bold) },
                    text = { Text(result, style = MaterialTheme.typography.bodyLarge) },
                    confirmButton = { TextButton(onClick = { viewModel.ussdResult = null }) { Text("Đóng") } },
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    textContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
