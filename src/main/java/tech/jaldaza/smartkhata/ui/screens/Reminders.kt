/*
 * Customers due a reminder: the server lists those with a balance and no payment within the
 * shop's reminder interval. Each row sends the reminder text on WhatsApp to the customer's mobile
 * (or lets the user pick a chat when there is none).
 */
package tech.jaldaza.smartkhata.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.net.DueRow
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/** Customers due a reminder every [tech.jaldaza.smartkhata.data.Prefs.reminderIntervalDays] days. */
@Composable
fun RemindersScreen(g: Graph, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val offline = stringResource(R.string.error_offline)
    // Read from prefs on composition. It keys the LaunchedEffect below, so a different interval
    // seen here reloads the list.
    val days = g.prefs.reminderIntervalDays
    // Kept as a MutableState object rather than a delegate, because g.ownerCall is handed the
    // state itself to write into.
    val error = remember { mutableStateOf<String?>(null) }
    // null means no list has arrived. An empty list means the server answered with nobody due, and
    // only that case shows no_reminders.
    var rows by remember { mutableStateOf<List<DueRow>?>(null) }
    // The reminders(days) call goes through g.ownerCall with the error state and the offline text.
    // A null result leaves rows null, so only the header and error line show.
    LaunchedEffect(days) { rows = g.ownerCall(error, offline) { reminders(days) }?.items }
    SkScaffold(stringResource(R.string.reminders), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column {
                    Text(stringResource(R.string.reminder_interval) + " " + stringResource(R.string.n_days, days),
                        style = MaterialTheme.typography.titleMedium)
                    ErrorText(error.value)
                }
            }
            // The empty message needs a loaded list; rows still null shows nothing here.
            if (rows?.isEmpty() == true) item { Text(stringResource(R.string.no_reminders)) }
            // Keyed by customer id, so each row keeps its identity and remembered text across
            // reloads.
            items(rows.orEmpty(), key = { it.customer.id }) { r ->
                val text = stringResource(R.string.reminder_message, r.customer.name, r.balance)
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The no-payment line prefers daysSinceLastPayment and falls back to
                            // daysSincePayment. If both are null, the line is left out.
                            Text(r.customer.name, fontWeight = FontWeight.Bold)
                            (r.daysSinceLastPayment ?: r.daysSincePayment)?.let {
                                Text(stringResource(R.string.no_payment_for, it), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // The balance sits at the right edge because the name column takes the
                        // spare width.
                        Text(Money.format(r.balance), color = Sk.udhar, fontWeight = FontWeight.Black)
                    }
                    TextButton(onClick = {
                        // wa.me takes the number with its country code; with no number WhatsApp
                        // asks which chat to send to.
                        val to = r.customer.mobile.takeLast(10).let { if (it.isEmpty()) "" else "91$it" }
                        runCatching {
                            // Example: mobile "+919876543210" keeps its last ten characters,
                            // "9876543210", giving to = "919876543210". A number shorter than ten
                            // is kept whole with 91 in front. The message is URI-encoded for the
                            // query. The new-task flag lets it start from a non-activity context.
                            // runCatching drops the failure when nothing can open the link.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$to?text=" + Uri.encode(text)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }) { Text(stringResource(R.string.send_whatsapp)) }
                }
            }
        }
    }
}
