/*
 * Renders one dispute as card content inside the caller's Column. A header row shows the
 * customer's avatar and name, the linked transaction's kind and formatted amount, and a status
 * chip. Below it come the dispute note, any resolution note and, for the owner on an open dispute,
 * a resolve button. The button does not call the API; it writes the dispute into the shared
 * resolving state for the caller to act on.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.net.DisputeOut
import tech.jaldaza.smartkhata.ui.Avatar

// Open disputes get a resolve action for the owner, which marks the dispute as the one being resolved.
@Composable
internal fun ColumnScope.DisputeCard(d: DisputeOut, g: Graph, resolving: MutableState<DisputeOut?>) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // With no customer, the avatar gets "?" as its name and an empty photo path passed through
        // remoteUrl.
        Avatar(d.customer?.name ?: "?", g.repo.remoteUrl(d.customer?.photoUrl ?: ""), 44.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the name column all leftover width, which pushes the status chip to the
        // row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(d.customer?.name ?: "", fontWeight = FontWeight.Bold)
            d.transaction?.let {
                // Every transaction type other than exactly "UDHAR" is labelled with the jama
                // string.
                Text(
                    stringResource(if (it.type == "UDHAR") R.string.udhar else R.string.jama) + " " + Money.format(it.amount)
                )
            }
        }
        AssistChip(onClick = { }, label = { Text(d.status) })
    }
    if (d.note.isNotEmpty()) Text("“" + d.note + "”")
    if (d.resolutionNote.isNotEmpty()) Text(d.resolutionNote, style = MaterialTheme.typography.bodySmall)
    // The status must equal lowercase "open" exactly, and the owner check comes from stored
    // preferences.
    if (d.status == "open" && g.prefs.isOwner) {
        Button(enabled = true, onClick = { resolving.value = d }, content = { Text("Resolve") })
    }
}
