/*
 * Draws one contact row for a lazy list: avatar, bold name and a dimmed phone number, then a faint
 * divider. The list and two caller-owned states are fixed at construction, and invoke draws the
 * entry at the given index. Tapping a row writes both states and then passes the contact to the
 * navigation callback.
 */
package com.selsavel.solienlac.ui.dialpad

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.ui.components.AutoSizeText
import com.selsavel.solienlac.ui.main.Avatar

class DialpadContactItem(
    private val items: List<Contact>,
    private val onNavigateToContact: (Contact) -> Unit,
    private val showContactSelectionSheet: MutableState<Boolean>,
    private val contactSearchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size or this throws. The click lambda below is
        // remembered with the callback and contact as keys, so it is rebuilt when this slot shows
        // a different contact.
        val contact = items[index]
        // Closes the selection sheet and clears the search before opening the contact
        val onClick = remember(onNavigateToContact, contact) {
            {
                // These writes go to the caller's shared states, so any composable reading them
                // recomposes, for example to hide the sheet.
                showContactSelectionSheet.value = false
                contactSearchQuery.value = ""
                onNavigateToContact(contact)
            }
        }
        // clickable comes before padding, so the 16dp padding is part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(contact.displayName, contact.email, contact.gender)
            Spacer(modifier = Modifier.width(16.dp))
            // Name and Phone
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A name that is empty or only whitespace falls back to the fixed placeholder
                // label.
                AutoSizeText(
                    text = contact.displayName.ifBlank { "(Không tên)" },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = contact.phone,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The divider sits outside the Row and is drawn after every item, including the last.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
        )
    }
}
