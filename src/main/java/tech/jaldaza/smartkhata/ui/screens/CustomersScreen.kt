/*
 * The customers list: search by name or mobile, a card per customer that opens it, writes an
 * entry or links a tapped card to it, and an add button.
 *
 * Draws one customer card: a tappable header row with avatar, name, status markers and mobile
 * number, then two full-width action buttons. The class implements a composable function type, so
 * an instance can be passed wherever content lambdas are expected. Tapping the header calls open
 * with the customer's key, and the write button calls write with it. The link button works
 * through state the caller owns: it clears linkError and puts this customer into linkFor for the
 * caller to react to. The photo comes from graph.repo and everything else is read from the
 * customer entity.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.CardIn
import tech.jaldaza.smartkhata.net.ReplaceIn
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SkScaffold
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.data.CardEntity
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.SyncState
import tech.jaldaza.smartkhata.ui.Avatar
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.StatusDot

private class CustomerItemContent(
    private val open: (String) -> Unit,
    private val customer: CustomerEntity,
    private val write: (String) -> Unit,
    private val graph: Graph,
    private val linkError: MutableState<String?>,
    private val linkFor: MutableState<CustomerEntity?>,
) : @Composable () -> Unit {
    /**
     * Compose runs this body on every recomposition of the card, so any work done directly inside
     * it repeats each time.
     */
    @Composable

    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The click lambda is remembered with open and customer as keys, so a new lambda is
            // built only when one of them changes.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = remember(open, customer) { { open(customer.clientUuid) } }),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // photoOf is called directly during composition and its result is not remembered,
                // so it runs again on every recomposition of this row.
                val photo = graph.repo.photoOf(customer)
                Avatar(customer.name, photo, 52.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives this column the width left between the avatar and the chevron.
                // A long name is then cut to one line instead of pushing the chevron off the row.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        customer.name,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Unsynced customers get a warning dot
                        if (customer.syncState == SyncState.PENDING) { StatusDot(Sk.warn, 10.dp); Spacer(Modifier.width(4.dp)) }
                        // The blocked label ends in two spaces, which separate it from the mobile
                        // number on the same line.
                        if (customer.isBlocked) {
                            Text(
                                stringResource(R.string.blocked) + "  ",
                                color = Sk.udhar,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            customer.mobile,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The chevron has a null content description, so accessibility services treat it
                // as decorative.
                Icon(
                    Icons.Filled.ChevronRight,
                    null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This remember is keyed only on customer, so linkError and linkFor are captured from
            // the first composition made for that customer.
            FilledTonalButton(
                onClick = remember(customer) {
                    {
                        // linkError is cleared before linkFor is set, so anything reacting to the
                        // new customer never sees an error left from an earlier link attempt.
                        linkError.value = null
                        linkFor.value = customer
                    }
                },
                Modifier.fillMaxWidth().height(48.dp),
            ) {
                Icon(Icons.Filled.Link, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.cust_link_ledger))
            }
            // Like the header click, this hands write the customer's key rather than the whole
            // entity, and its lambda is rebuilt only when write or customer changes.
            OutlinedButton(
                onClick = remember(write, customer) { { write(customer.clientUuid) } },
                Modifier.fillMaxWidth().height(48.dp),
            ) {
                Icon(Icons.Filled.Edit, null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.cust_write_to))
            }
        }
    }
}

@Composable
fun CustomersScreen(g: Graph, onBack: () -> Unit, onOpen: (String) -> Unit, onWrite: (String) -> Unit, onAdd: () -> Unit) {
    var q by remember { mutableStateOf("") }
    val list by remember(q) { g.db.customers().search(q) }.collectAsState(initial = emptyList())
    val linkFor = remember { mutableStateOf<CustomerEntity?>(null) }
    val linkError = remember { mutableStateOf<String?>(null) }
    SkScaffold(stringResource(R.string.customers), onBack) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(stringResource(R.string.search_name_mobile)) })
                }
                item { Text(stringResource(R.string.customer_count, list.size), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                if (list.isEmpty()) item { Text(stringResource(R.string.no_customers)) }
                items(list, key = { it.clientUuid }) { c ->
                    Card(Modifier.fillMaxWidth()) { CustomerItemContent(onOpen, c, onWrite, g, linkError, linkFor)() }
                }
            }
            ExtendedFloatingActionButton(onClick = onAdd, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                icon = { Icon(Icons.Filled.PersonAdd, null) }, text = { Text(stringResource(R.string.add_customer)) })
        }
    }
    linkFor.value?.let { c -> LinkCardDialog(g, c, linkFor, linkError) }
}

/** Waits for a card tap on the bus and links that card to [c] on the server. */
@Composable
private fun LinkCardDialog(g: Graph, c: CustomerEntity, linkFor: MutableState<CustomerEntity?>, linkError: MutableState<String?>) {
    val ctx = LocalContext.current
    val cardUid = remember(c) { mutableStateOf<String?>(null) }
    val waiting = remember(c) { mutableStateOf(true) }
    val idPick = remember(c) { mutableStateOf("") }
    LaunchedEffect(c) { g.cards.events.collect(CardInputCollector(this, ctx, g, cardUid, waiting, idPick, linkError)) }
    LaunchedEffect(cardUid.value) {
        val uid = cardUid.value ?: return@LaunchedEffect
        try {
            relinkCard(null, g, uid, c.serverId ?: throw IllegalStateException("not synced"))
            linkFor.value = null
        } catch (e: ApiException) { linkError.value = e.message(g.prefs.language ?: "hi") }
        catch (e: Exception) { linkError.value = ctx.getString(R.string.error_offline) }
    }
    AlertDialog(onDismissRequest = { linkFor.value = null },
        confirmButton = { TextButton({ linkFor.value = null }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.link_rfid)) },
        text = { Column { Text(c.name); Text(stringResource(R.string.tap_new_card)); ErrorText(linkError.value) } })
}

/*
 * Replaces old with a card for uid, or links uid to sid, and applies the returned cards through
 * sync.
 */
internal suspend fun relinkCard(old: CardEntity?, g: Graph, uid: String?, sid: String?) {
    if (old != null) {
        val res = g.client.call { replaceCard(old.id, ReplaceIn(uid)) }
        g.sync.applyCard(res.oldCard)
        g.sync.applyCard(res.newCard)
    } else if (uid != null) {
        // Requires sid to be non-null here; when neither old nor uid is given, nothing happens.
        g.sync.applyCard(g.client.call { linkCard(sid!!, CardIn(uid)) }.card)
    }
}
