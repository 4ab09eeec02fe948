/*
 * Builds the keypad tab, which switches between a dialer and a small calculator through the view
 * model's isCalculatorMode flag. In dial mode, KeyGrid appends digits to viewModel.dialpadNumber.
 * Both the number display and the match list read that value, so each key press recomputes the
 * matches against every contact's phones. In calculator mode the same KeyGrid feeds a local
 * expression string, which calculate turns into a result only on "=". A bottom sheet, opened from
 * the top bar, lets the user search all contacts and open one through onNavigateToContact.
 */
package com.selsavel.solienlac.ui.dialpad

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selsavel.solienlac.data.BlockManager
import com.selsavel.solienlac.data.Contact
import com.selsavel.solienlac.ui.components.AutoSizeText
import com.selsavel.solienlac.ui.main.MainScreenViewModel
import com.selsavel.solienlac.ui.main.searchContacts
import com.selsavel.solienlac.ui.main.sortedByNameGroup

/**
 * Usable only inside this file; two keys are equal when both digit and letters match.
 */
private data class DialKey(val digit: String, val letters: String)

/**
 * Equality covers all three fields, so one contact with two phones gives two distinct entries.
 */
private data class PhoneEntry(
    val contactId  : Int,
    val contactName: String,
    val phone      : String
)

/**
 * In 3 columns this gives four rows, the last being *, 0 and #. The "+" under 0 is also the marker
 * KeyGrid uses to attach the long-press action.
 */
private val dialKeys = listOf(
    DialKey("1", ""), DialKey("2", "ABC"), DialKey("3", "DEF"),
    DialKey("4", "GHI"), DialKey("5", "JKL"), DialKey("6", "MNO"),
    DialKey("7", "PQRS"), DialKey("8", "TUV"), DialKey("9", "WXYZ"),
    DialKey("*", ""), DialKey("0", "+"), DialKey("#", "")
)

/**
 * These are the typographic minus, times and division signs, not ASCII -, * or /. The tokenizer in
 * calculate and the calculator's operator-key handling both match exactly these four characters.
 */
private const val operators = "+−×÷"

/**
 * Listed row by row for a 4-column grid: each row ends with an operator, and the last row holds
 * clear, 0, equals and plus.
 */
private val calculatorKeys = listOf(
    "7", "8", "9", "÷", "4", "5", "6", "×", "1", "2", "3", "−", "C", "0", "=", "+"
)

/**
 * Value of digits joined by + − × ÷, with × and ÷ taken before + and −; null on a division by
 * zero. A trailing operator is ignored.
 */
private fun calculate(expression: String): Double? {
    // Splits the text into alternating number and operator tokens and skips any other character.
    // The keypad only lets an operator follow a number, so tokens[0] is a number whenever the
    // expression is non-empty, which the caller checks before calling.
    val tokens = Regex("\\d+|[$operators]").findAll(expression).map { it.value }.toList()
    // total holds the sum of finished terms, sign holds the + or − in front of the open term, and
    // term holds the running product or quotient of × and ÷.
    var total = 0.0
    var sign = 1.0
    var term = tokens[0].toDouble()
    // Visits operator positions only, and stopping at size - 1 drops a final operator that has no
    // number after it. Example: "2+3×4−6÷2" starts term at 2. Then + moves 2 into total and starts
    // 3, × makes 12, − adds 12 (total 14) and starts 6 with sign −1, and ÷ makes 3.
    for (i in 1 until tokens.size - 1 step 2) {
        val n = tokens[i + 1].toDouble()
        when (tokens[i]) {
            "×" -> term *= n
            "÷" -> if (n == 0.0) return null else term /= n
            else -> { total += sign * term; sign = if (tokens[i] == "+") 1.0 else -1.0; term = n }
        }
    }
    // The open term is added only here, because + and − only flush the term before them; the
    // example gives 14 − 3 = 11.
    return total + sign * term
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialpadScreen(viewModel: MainScreenViewModel, onNavigateToContact: (Int) -> Unit) {
    // Plain remember, not rememberSaveable, so the sheet's open flag and its search text last only
    // as long as this composition.
    val showContactSelectionSheet = remember { mutableStateOf(false) }
    val contactSearchQuery = remember { mutableStateOf("") }
    // Read from the view model rather than from local state, so the typed number is not held by
    // this composable.
    val number = viewModel.dialpadNumber

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Only flips the view-model flag, and the branch below picks which pad is shown. The
            // icon shows the mode that a tap switches to.
            IconButton(onClick = { viewModel.isCalculatorMode = !viewModel.isCalculatorMode }) {
                if (viewModel.isCalculatorMode) Icon(Icons.Filled.Dialpad, "Bàn phím số")
                else Icon(Icons.Filled.Calculate, "Máy tính")
            }
            IconButton(onClick = { showContactSelectionSheet.value = true }) {
                Icon(Icons.Filled.Contacts, "Chọn từ danh bạ")
            }
        }

        if (viewModel.isCalculatorMode) {
            // Kept across configuration changes but declared inside the calculator branch, so
            // switching to the dialer drops both values and the calculator reopens empty.
            var expression by rememberSaveable { mutableStateOf("") }
            var result by rememberSaveable { mutableStateOf("") }
            Column(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.Bottom) {
                AutoSizeText(expression, Modifier.fillMaxWidth(), MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End, style = MaterialTheme.typography.displaySmall)
                AutoSizeText(result, Modifier.fillMaxWidth(), MaterialTheme.colorScheme.primary, FontWeight.Bold, TextAlign.End, MaterialTheme.typography.headlineMedium)
            }
            // Calculator keys carry no letters, so none of them gets a long press. C clears both
            // lines. An operator key trims any trailing operators before adding itself, so "12+"
            // followed by × gives "12×". Digits are appended.
            KeyGrid(calculatorKeys.map { DialKey(it, "") }, 4) { key ->
                when (key) {
                    "C" -> { expression = ""; result = "" }
                    "=" -> if (expression.isNotEmpty()) {
                        // Whole results print without a decimal part, so 11.0 shows as 11, while
                        // 1÷4 shows 0.25. A null from calculate comes only from dividing by zero
                        // and shows the cannot-divide-by-zero text.
                        result = calculate(expression)?.toBigDecimal()?.stripTrailingZeros()?.toPlainString() ?: "Không thể chia cho 0"
                    }
                    // An operator needs a number before it and replaces an operator just typed
                    in operators -> if (expression.isNotEmpty()) expression = expression.trimEnd(*operators.toCharArray()) + key
                    else -> expression += key
                }
            }
        } else {
            // remember creates the flow once, and the list stays empty until the flow first emits.
            val allContacts by remember { viewModel.repository.getAllContacts() }.collectAsState(emptyList())
            // Phones are compared without spaces or punctuation, as the keypad types them
            val matches = remember(allContacts, number) {
                // Tests each contact's main phone and its other phones. For example, number "0912"
                // matches "091 234 5678", because the stripped form "0912345678" contains it.
                // distinct removes repeats of the same id, name and phone, and each entry keeps
                // the phone as stored, not the stripped form.
                if (number.isEmpty()) emptyList() else allContacts.flatMap { c ->
                    (listOf(c.phone) + BlockManager.parseOtherPhones(c.otherPhones))
                        .filter { p -> p.filter { it.isDigit() || it in "*#+" }.contains(number) }
                        .map { PhoneEntry(c.id, c.displayName, it) }
                }.distinct()
            }
            // Takes the height left between the top bar and the keypad, which keeps the keypad at
            // the bottom.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(matches) { entry ->
                    Column(modifier = Modifier.fillMaxWidth().clickable { onNavigateToContact(entry.contactId) }.padding(vertical = 12.dp)) {
                        Text(entry.contactName.ifBlank { "(Không tên)" }, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                        Text(entry.phone, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
                }
                // Offered only when a number has been typed and no phone contains it.
                if (matches.isEmpty() && number.isNotEmpty()) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The prefill is stored on the shared view model before
                                // navigating, so it is already set when onNavigateToContact runs.
                                viewModel.prefilledContact = Contact(phone = number)
                                onNavigateToContact(-1)
                            }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.PersonAdd, null, Modifier.padding(end = 16.dp), tint = MaterialTheme.colorScheme.primary)
                            Text("Thêm vào danh bạ", color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AutoSizeText(number, Modifier.weight(1f), MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Center, style = MaterialTheme.typography.displaySmall)
                // Removes the last character. The button is disabled on an empty number, where
                // nothing would change.
                IconButton(onClick = { viewModel.dialpadNumber = viewModel.dialpadNumber.dropLast(1) }, enabled = number.isNotEmpty()) {
                    Icon(Icons.AutoMirrored.Filled.Backspace, "Xóa")
                }
            }
            // A tap appends the key's digit. A long press, which only the 0 key accepts, appends
            // "+" instead of the 0.
            KeyGrid(dialKeys, 3, onLongClick = { viewModel.dialpadNumber += "+" }) { viewModel.dialpadNumber += it }
        }
    }

    // The sheet and its search flow exist only while the flag is set, and closing the sheet
    // removes both.
    if (showContactSelectionSheet.value) {
        // A plain list, so the sheet's rows and their count come from the same one.
        val sheetContacts = remember {
            // snapshotFlow turns the query state into a flow, so each edit in the search field
            // reaches searchContacts. remember builds this chain once each time the sheet opens.
            viewModel.searchContacts(snapshotFlow { contactSearchQuery.value }).sortedByNameGroup()
        }.collectAsState(emptyList()).value
        val contactItem = DialpadContactItem(sheetContacts, { onNavigateToContact(it.id) }, showContactSelectionSheet, contactSearchQuery)
        // Dismissing also clears the query, so the next opening starts with an empty search.
        ModalBottomSheet(onDismissRequest = { showContactSelectionSheet.value = false; contactSearchQuery.value = "" }) {
            OutlinedTextField(
                value = contactSearchQuery.value,
                onValueChange = { contactSearchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text("Tìm kiếm danh bạ") },
                singleLine = true
            )
            LazyColumn {
                items(sheetContacts.size) { index -> contactItem(this, index) }
            }
        }
    }
}

/**
 * Keys in rows of columns; onLongClick is offered only on the key whose letters are "+".
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun KeyGrid(keys: List<DialKey>, columns: Int, onLongClick: () -> Unit = {}, onKey: (String) -> Unit) {
    // chunked splits the keys into rows of the given width. Each key takes an equal weight of its
    // row, so a short last row would get wider cells; both lists here divide evenly (12 by 3, 16
    // by 4).
    keys.chunked(columns).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth()) {
            // Each key is a circle-clipped cell. A click reports key.digit, so the 0 key sends
            // "0", not its "+" letters.
            row.forEach { key ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(CircleShape)
                        .combinedClickable(
                            onLongClick = if (key.letters == "+") onLongClick else null,
                            onClick = { onKey(key.digit) }
                        )
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(key.digit, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
                    // The letters line is drawn even when it is empty, so every key keeps the same
                    // height.
                    Text(key.letters, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
