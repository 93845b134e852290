/*
 * Shows the catalog held by g.catalog as a scrolling list and opens one dialog to add, edit,
 * rename or delete an entry. The list follows g.catalog.items and asks g.catalog.sync() to refresh
 * once when the screen enters composition. Tapping a row or the add button sets the shared edit
 * state, which both shows the dialog and names the entry it works on. Every save or delete writes
 * through g.catalog, clears edit to close the dialog, then launches g.sync.requestSync() on the
 * screen's coroutine scope.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.RoundingMode
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.net.CatalogDto
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.theme.Card
import tech.jaldaza.smartkhata.ui.theme.Ink
import tech.jaldaza.smartkhata.ui.theme.Mute
import tech.jaldaza.smartkhata.ui.theme.Stroke
import tech.jaldaza.smartkhata.ui.theme.skType

/** Product catalog list with an add/edit dialog. */
@Composable
fun CatalogScreen(g: Graph, onBack: () -> Unit) {
    // collectAsState recomposes the list each time the catalog state emits a new list.
    val items by g.catalog.items.collectAsState()
    val scope = rememberCoroutineScope()
    var edit by remember { mutableStateOf<CatalogDto?>(null) }   // item being edited; a new one has an empty name

    // With Unit as the key the sync runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { g.catalog.sync() }
    SkScaffold(stringResource(R.string.catalog_title), onBack) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // The 96dp bottom padding lets the last row scroll clear of the floating add button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // An empty catalog shows a single placeholder row instead of a blank list.
                if (items.isEmpty()) item { Text(stringResource(R.string.catalog_empty), color = Mute) }
                // Rows are keyed by name, so each name must be unique within the list, as Compose
                // requires distinct keys.
                items(items, key = { it.name }) { it ->
                    Surface(color = Card, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, Stroke),
                        modifier = Modifier.fillMaxWidth(), onClick = { edit = it }) {
                        Row(Modifier.padding(12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(it.name, color = Ink, fontWeight = FontWeight.SemiBold)
                                if (it.nameHi.isNotBlank()) Text(it.nameHi, color = Mute, style = skType.bodySmall)
                                if (it.aliases.isNotEmpty())
                                    Text("aka ${it.aliases.joinToString(", ")}", color = Mute, style = skType.bodySmall)
                            }
                            // The %,d pattern only accepts an integral value and adds grouping
                            // separators, so 1234567 rupees shows as ₹1,234,567.
                            Text("₹%,d".format(Money.paiseToRupees(it.pricePaise)), color = Ink,
                                fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // A blank CatalogDto opens the dialog in add mode, and its empty name is what the
            // dialog checks to tell new from existing.
            ExtendedFloatingActionButton(
                onClick = { edit = CatalogDto(name = "") },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                icon = { Icon(Icons.Default.Add, null) }, text = { Text(stringResource(R.string.catalog_add)) },
            )
        }
    }

    // Keying every field's remember on existing resets the inputs whenever a different entry is
    // opened, so values never carry over from the last dialog.
    edit?.let { existing ->
        var name by remember(existing) { mutableStateOf(existing.name) }
        var nameHi by remember(existing) { mutableStateOf(existing.nameHi) }
        var aliases by remember(existing) { mutableStateOf(existing.aliases.joinToString(", ")) }
        var price by remember(existing) {
            // A price of zero or less starts as an empty field instead of a formatted zero.
            mutableStateOf(if (existing.pricePaise > 0) Money.formatPaise(existing.pricePaise) else "")
        }
        var unit by remember(existing) { mutableStateOf(existing.unit) }
        // On Done the price text is read as rupees, moved two places right and rounded half-up, so
        // "12.345" becomes 1234.5 and then 1235 paise. Empty or unparsable text, such as "1.2.3",
        // saves as 0. Aliases are split on commas and trimmed, blanks are dropped, and at most 20
        // are kept. A name that differs from the old one, ignoring case, deletes the old entry and
        // upserts with an empty id. A same-name save keeps the existing id. Done stays disabled
        // while the name is blank.
        AlertDialog(
            onDismissRequest = { edit = null },
            title = { Text(stringResource(if (existing.name.isEmpty()) R.string.catalog_add else R.string.va_edit)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each field is cut to a fixed length with take on every keystroke, so pasted
                    // text is trimmed rather than rejected.
                    OutlinedTextField(name, { name = it.take(80) },
                        label = { Text(stringResource(R.string.catalog_field_name)) }, singleLine = true)
                    OutlinedTextField(nameHi, { nameHi = it.take(80) },
                        label = { Text(stringResource(R.string.catalog_field_name_hi)) }, singleLine = true)
                    OutlinedTextField(aliases, { aliases = it.take(400) },
                        label = { Text(stringResource(R.string.catalog_field_aliases)) })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(unit, { unit = it.take(16) },
                            label = { Text(stringResource(R.string.catalog_field_unit)) },
                            modifier = Modifier.weight(1f), singleLine = true)
                        // Only digits and dots are kept, and the text is capped at 9 characters,
                        // so signs, commas and spaces can never reach the parser.
                        OutlinedTextField(price, { price = it.filter { c -> c.isDigit() || c == '.' }.take(9) },
                            label = { Text(stringResource(R.string.catalog_field_price)) },
                            modifier = Modifier.weight(1f), singleLine = true)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val paise = price.toBigDecimalOrNull()?.movePointRight(2)
                            ?.setScale(0, RoundingMode.HALF_UP)?.toLong() ?: 0L
                        // a rename deletes the old entry and saves under an empty id
                        if (existing.name.isNotEmpty() && !existing.name.equals(name.trim(), ignoreCase = true))
                            g.catalog.delete(existing)
                        g.catalog.upsert(CatalogDto(
                            id = if (existing.name.equals(name.trim(), ignoreCase = true)) existing.id else "",
                            name = name.trim(), nameHi = nameHi.trim(),
                            aliases = aliases.split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(20),
                            unit = unit.trim(), pricePaise = paise))
                        edit = null
                        scope.launch { g.sync.requestSync() }
                    },
                    enabled = name.isNotBlank(),
                ) { Text(stringResource(R.string.done)) }
            },
            dismissButton = {
                Row {
                    // Delete appears only for existing entries, since a new entry has nothing
                    // stored to remove. It deletes, closes the dialog and requests a sync.
                    if (existing.name.isNotEmpty()) TextButton(onClick = {
                        g.catalog.delete(existing); edit = null; scope.launch { g.sync.requestSync() }
                    }) { Text(stringResource(R.string.entry_delete)) }
                    // Cancel only clears edit, so nothing is written to g.catalog and no sync is
                    // requested.
                    TextButton(onClick = { edit = null }) { Text(stringResource(R.string.cancel)) }
                }
            },
        )
    }
}
