/*
 * The customers who owe the most, or who have gone longest without paying, as the server ranks
 * them. Two chips switch the sort, which reloads the list; a row opens that customer.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.DueRow
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SkScaffold

/** Top dues, by balance ("balance") or by days since the last payment ("oldest"). */
@Composable
fun TopDuesScreen(g: Graph, onBack: () -> Unit, onOpenCustomer: (String) -> Unit) {
    // The scope is not used here directly; it is passed to each row's content.
    val scope = rememberCoroutineScope()
    val offline = stringResource(R.string.error_offline)
    // Kept as a MutableState object because topDuesCall receives the state itself; only sort.value
    // keys the reload.
    val sort = remember { mutableStateOf("balance") }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts empty, so nothing is listed before the first answer.
    var rows by remember { mutableStateOf<List<DueRow>>(emptyList()) }
    // Changing sort.value restarts this effect. The old rows stay on screen until the new ones
    // arrive, and they also stay if the call fails.
    LaunchedEffect(sort.value) { g.ownerCall(error, offline, topDuesCall(sort))?.let { rows = it.items } }
    SkScaffold(stringResource(R.string.top_dues), onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the chip that is already selected writes the same value, which does not
                // restart the effect.
                FilterChip(sort.value == "balance", { sort.value = "balance" }, { Text(stringResource(R.string.sort_highest)) })
                FilterChip(sort.value == "oldest", { sort.value = "oldest" }, { Text(stringResource(R.string.sort_oldest)) })
            }
            ErrorText(error.value)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are laid out by index. The key helper is given the rows and a lambda that
                // reads each row's customer id, and the content type helper is given the rows too.
                items(rows.size, TopDuesItemKey({ (it as DueRow).customer.id }, rows),
                    TopDuesItemContentType(TopDuesNullContentType, rows)) { i ->
                    TopDuesItemContent(rows, i, scope, g, onOpenCustomer)
                }
            }
        }
    }
}
