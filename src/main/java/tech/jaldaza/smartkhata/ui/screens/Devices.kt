/*
 * The phones signed in to this shop, as the server knows them: name, user and when each was last
 * seen. This phone is marked; any other one still signed in can be logged out from here.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.DeviceRow
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/** Signed-in devices; log out any but this phone. */
@Composable
fun DevicesScreen(g: Graph, onBack: () -> Unit) {
    // Click handlers cannot run suspend calls themselves, so each logout is launched on this
    // scope, which belongs to this screen's composition.
    val scope = rememberCoroutineScope()
    // The offline message is read here because stringResource only works during composition, not
    // inside the coroutines that use it.
    val offline = stringResource(R.string.error_offline)
    val error = remember { mutableStateOf<String?>(null) }
    // Each increment restarts the effect below, which fetches the device list again.
    var reload by remember { mutableIntStateOf(0) }
    // Null until a fetch succeeds; orEmpty() below draws no cards until then.
    var list by remember { mutableStateOf<List<DeviceRow>?>(null) }
    // Runs once on entry and again after every reload bump; a null result from ownerCall leaves
    // the previous list on screen.
    LaunchedEffect(reload) { g.ownerCall(error, offline) { devices() }?.let { list = it.items } }
    SkScaffold(stringResource(R.string.devices), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ErrorText(error.value) }
            // Keying rows by id keeps each card's identity when a reload brings back the same
            // devices.
            items(list.orEmpty(), key = { it.id }) { d ->
                val mine = d.isCurrent || d.deviceId == g.prefs.deviceId
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A device with an empty name is shown by its deviceId.
                            Text(d.name.ifEmpty { d.deviceId }, fontWeight = FontWeight.Bold)
                            Text(d.user.name + " · " + d.user.mobile, style = MaterialTheme.typography.bodySmall)
                            d.lastSeenAt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        // This phone gets only the label, a revoked device gets no action, and any
                        // other device gets a log-out button that bumps reload after a non-null
                        // result so the list is fetched again.
                        if (mine) Text(stringResource(R.string.this_phone), color = Sk.jama, fontWeight = FontWeight.Bold)
                        else if (!d.revoked) TextButton(onClick = {
                            scope.launch { if (g.ownerCall(error, offline) { logoutDevice(d.id) } != null) reload++ }
                        }) { Text(stringResource(R.string.log_out), color = Sk.udhar) }
                    }
                }
            }
        }
    }
}
