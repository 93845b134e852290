/*
 * The shop's notifications from the server. The list loads on open and again on every inbox ping
 * from the live socket; tapping an unread one marks it read.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.InboxRow
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.StatusDot

/** Server notifications; unread ones carry a dot until tapped. */
@Composable
fun InboxScreen(g: Graph, onBack: () -> Unit) {
    // Scope for the tap handlers below. A markRead launched from it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource only works there. The coroutines below
    // take the finished text.
    val offline = stringResource(R.string.error_offline)
    // Kept as a MutableState holder rather than a delegate because ownerCall writes the message
    // into the holder itself.
    val error = remember { mutableStateOf<String?>(null) }
    // Each new ping value changes a key of the effect below, so every ping reloads the list.
    val ping by g.inboxPing.collectAsState()
    // Bumped only after a successful markRead, so the effect fetches again and the tapped row
    // comes back marked read.
    var reload by remember { mutableIntStateOf(0) }
    // Null means no fetch has answered yet. This keeps the empty message off screen until the
    // server has actually returned a list.
    var list by remember { mutableStateOf<List<InboxRow>?>(null) }
    // A change to either key cancels any fetch in flight and starts a new one. A failed fetch gets
    // null from ownerCall, which leaves list as it was and only sets the error line.
    LaunchedEffect(ping, reload) { g.ownerCall(error, offline) { inbox() }?.let { list = it.items } }
    SkScaffold(stringResource(R.string.inbox), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ErrorText(error.value) }
            // Shown only for a loaded list with no rows. While list is still null, the column
            // holds just the error line.
            if (list?.isEmpty() == true) item { Text(stringResource(R.string.inbox_empty)) }
            // Rows are keyed by id, so they keep their identity across reloads. Tapping a read row
            // does nothing; an unread one is redrawn as read only once the refetch arrives.
            items(list.orEmpty(), key = { it.id }) { n ->
                Surface(onClick = {
                    if (!n.read) scope.launch { if (g.ownerCall(error, offline) { markRead(n.id) } != null) reload++ }
                }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), tonalElevation = 1.dp) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The dot stays until the refetched row reports read, not as soon as the
                        // tap happens.
                        if (!n.read) { StatusDot(Sk.submit); Spacer(Modifier.width(10.dp)) }
                        Column(Modifier.weight(1f)) {
                            // Unread titles are bold as well as dotted.
                            Text(n.title, fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold)
                            // An empty body is skipped rather than left as a blank line.
                            if (n.body.isNotEmpty()) Text(n.body, style = MaterialTheme.typography.bodyMedium)
                            // The timestamp text is shown as received, and only when the server
                            // sent one.
                            n.createdAt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
    }
}
