/*
 * Builds the app's one activity: a database-backed contact repository, a block manager and the
 * main view model, then draws the navigation screens with a call layer on top. On a fresh launch
 * from a dial intent, it fills in the dialpad number and moves to the dialpad once the navigation
 * graph is ready. CallManager's current call and background flag drive what the call layer shows.
 * The call's number is looked up in the stored contacts to show a name, and the flag chooses
 * between a full-screen call screen and a floating button that returns to it.
 */
package com.selsavel.solienlac

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import com.selsavel.solienlac.data.AppDatabase
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.DefaultDataRepository
import com.selsavel.solienlac.service.CallManager
import com.selsavel.solienlac.theme.SLiNLCTheme
import com.selsavel.solienlac.ui.incall.InCallScreen
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.main.MainScreenViewModelFactory
import com.selsavel.solienlac.ui.navigation.AppNavigation
import com.selsavel.solienlac.ui.navigation.BottomNavItem
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        val db = AppDatabase.getDatabase(this)
        val repository = DefaultDataRepository(db.contactDao())
        val blockManager = BlockManager(this)
        
        val factory = MainScreenViewModelFactory(repository, db.callHistoryDao(), blockManager, this)
        // ViewModelProvider keeps the same view model across configuration changes, so the factory
        // only runs when none exists yet, even though the repository and block manager are rebuilt
        // on every onCreate.
        val viewModel = ViewModelProvider(this, factory)[MainScreenViewModel::class.java]
        // ACTION_DIAL, which the dialer role asks of the app, opens the dialpad with the tel: number if any
        val dial = savedInstanceState == null && intent?.action == Intent.ACTION_DIAL
        // Saved state is null only on first creation, so a rotated or recreated activity neither
        // overwrites a number being typed nor navigates again. For example, tel:123 gives the
        // number 123, and an intent without data gives an empty string.
        if (dial) viewModel.dialpadNumber = intent.data?.schemeSpecificPart ?: ""

        setContent {
            SLiNLCTheme {
                val navController = rememberNavController()
                // A Unit key makes the effect run once while this composition lives, not on each
                // recomposition.
                if (dial) LaunchedEffect(Unit) {
                    // The graph is set once the first destination is on the back stack
                    navController.currentBackStackEntryFlow.first()
                    navController.navigate(BottomNavItem.Dialpad.route)
                }
                val currentCall by CallManager.currentCall.collectAsState()
                // This is empty while there is no call, which skips the name lookup below.
                val callNumber = currentCall?.details?.handle?.schemeSpecificPart ?: ""
                // The name survives recompositions and is written only by the lookup effect, so it
                // stays empty until a contact matches.
                var contactName by remember { mutableStateOf("") }

                // Resolve contact name
                LaunchedEffect(callNumber) {
                    if (callNumber.isNotBlank()) {
                        // The stored list is read once when the effect runs, not observed, so a search
                        // hides no caller. Numbers match whole once spaces, dashes and brackets are
                        // dropped and +84 is written as 0. When several contacts match, the first in
                        // list order wins.
                        val local = { p: String -> p.replace(Regex("[\\s\\-()]"), "").replace(Regex("^\\+84"), "0") }
                        // For example, "+84 912-345 (678)" becomes "0912345678".
                        val number = local(callNumber)
                        // first() takes only the list's first emission and then stops collecting.
                        val contact = repository.getAllContacts().first().find { 
                            (listOf(it.phone) + BlockManager.parseOtherPhones(it.otherPhones)).any { p -> local(p) == number }
                        }
                        contactName = contact?.displayName ?: ""
                    }
                }

                val isInBackground by CallManager.isInBackground.collectAsState()

                // Box draws children in order, so the call layer below paints over AppNavigation
                // and TopStart places the navigation at the top left.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    AppNavigation(navController, viewModel)

                    // With no active call, only the navigation is shown.
                    if (currentCall != null) {
                        if (isInBackground) {
                            // Show floating indicator when backgrounded
                            FloatingActionButton(
                                onClick = { CallManager.setInBackground(false) },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 48.dp, end = 16.dp)
                                    .size(56.dp),
                                shape = CircleShape,
                                containerColor = Color(0xFF4CAF50)
                            ) {
                                // A tap clears the background flag. The collected state then
                                // switches this branch to the full-screen InCallScreen.
                                Icon(Icons.Filled.Call, contentDescription = "Quay lại cuộc gọi", tint = Color.White)
                            }
                        } else {
                            // Show full screen InCallScreen when in foreground
                            InCallScreen(
                                contactName = contactName,
                                phoneNumber = callNumber
                            )
                        }
                    }

                }
            }
        }
    }
}
