/*
 * Customers' disputes of their entries. Each is drawn by DisputeCard; the owner's resolve button
 * opens a dialog for the note on how it was settled, which ResolveDisputeCall sends before the list
 * is loaded again.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.DisputeOut
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold

/** Disputes, newest as the server orders them; open ones can be resolved with a note. */
@Composable
fun DisputesScreen(g: Graph, onBack: () -> Unit) {
    // The confirm button's resolve call is launched on this scope.
    val scope = rememberCoroutineScope()
    val offline = stringResource(R.string.error_offline)
    val error = remember { mutableStateOf<String?>(null) }
    // DisputeCard sets this to the dispute being resolved; the dialog below is shown only while it
    // is non-null.
    val resolving = remember { mutableStateOf<DisputeOut?>(null) }
    // The note is cleared only after a successful resolve, so text typed before a cancel is still
    // there the next time the dialog opens.
    val note = remember { mutableStateOf("") }
    var reload by remember { mutableIntStateOf(0) }
    var list by remember { mutableStateOf<List<DisputeOut>?>(null) }
    // Runs once on entry and again after each successful resolve bumps reload; a failed call keeps
    // the old list.
    LaunchedEffect(reload) { g.ownerCall(error, offline) { disputes() }?.let { list = it.items } }
    SkScaffold(stringResource(R.string.disputes), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ErrorText(error.value) }
            // The empty message needs a loaded list, so it is not shown while list is still null
            // before the first load or after a failed one.
            if (list?.isEmpty() == true) item { Text(stringResource(R.string.no_disputes)) }
            items(list.orEmpty(), key = { it.id }) { d -> SectionCard { DisputeCard(d, g, resolving) } }
        }
    }
    // The dialog sits outside the scaffold and overlays the whole screen.
    resolving.value?.let { d ->
        AlertDialog(
            onDismissRequest = { resolving.value = null },
            title = { Text(stringResource(R.string.resolve)) },
            text = {
                Column {
                    // Input longer than 400 characters, typed or pasted, is cut to its first 400.
                    OutlinedTextField(note.value, { note.value = it.take(400) }, label = { Text(stringResource(R.string.resolve_hint)) })
                    // The same error state the list shows, so a failed resolve is also visible
                    // inside the dialog.
                    ErrorText(error.value)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A null result keeps the dialog open with its note, so the user can try
                        // again.
                        if (g.ownerCall(error, offline) { ResolveDisputeCall(d, note).call(this) } != null) {
                            // Closing, clearing the note and bumping reload happen together, so
                            // the refetched list shows the new status.
                            resolving.value = null; note.value = ""; reload++
                        }
                    }
                }) { Text(stringResource(R.string.dispute_mark_resolved)) }
            },
            dismissButton = { TextButton(onClick = { resolving.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
