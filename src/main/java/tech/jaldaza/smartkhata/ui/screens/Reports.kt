/*
 * The owner's reports: udhar, jama and entry totals for today, this week and this month, the
 * shop's outstanding balance and customer count, then today's daily summary with each staff
 * member's share. Both come from the server when the screen opens.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.net.DaySummary
import tech.jaldaza.smartkhata.net.Period
import tech.jaldaza.smartkhata.net.SummaryOut
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/** Totals by period, outstanding, and today's daily summary. */
@Composable
fun ReportsScreen(g: Graph, onBack: () -> Unit) {
    val offline = stringResource(R.string.error_offline)
    // One error state shared by both calls, so a failure in either shows in the single ErrorText.
    val error = remember { mutableStateOf<String?>(null) }
    var sum by remember { mutableStateOf<SummaryOut?>(null) }
    var day by remember { mutableStateOf<DaySummary?>(null) }
    // Keyed on Unit, so both loads run once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // The two calls run one after the other in the same coroutine. A null summary does not
        // stop the daily call, and each part of the screen appears only when its own data arrived.
        sum = g.ownerCall(error, offline) { summary() }
        // Only the summary part of the daily response is kept.
        day = g.ownerCall(error, offline) { dailySummary() }?.summary
    }
    SkScaffold(stringResource(R.string.reports), onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ErrorText(error.value)
            // Until the summary arrives, the three period cards and the outstanding card are not
            // drawn.
            sum?.let { s ->
                PeriodCard(stringResource(R.string.today), s.today)
                PeriodCard(stringResource(R.string.this_week), s.week)
                PeriodCard(stringResource(R.string.this_month), s.month)
                SectionCard {
                    Text(stringResource(R.string.total_outstanding), style = MaterialTheme.typography.titleMedium)
                    Text(Money.format(s.outstanding), color = Sk.udhar, fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.headlineSmall)
                    // The count is converted with toInt to fit the string's integer placeholder.
                    Text(stringResource(R.string.customer_count, s.customers.toInt()))
                }
            }
            day?.let { d ->
                SectionCard {
                    // The date is shown exactly as the server sends it.
                    Text(stringResource(R.string.daily_summary_title) + " · " + d.date, style = MaterialTheme.typography.titleMedium)
                    // Arguments go in the order udhar, jama, entries, new customers, which must
                    // match the placeholders in daily_summary_line.
                    Text(stringResource(R.string.daily_summary_line, d.udhar, d.jama, d.entries, d.newCustomers))
                    // Each staff member's share of the day.
                    d.staff.forEach { st ->
                        Text(st.name + ": " + stringResource(R.string.udhar) + " " + Money.format(st.udhar) + " · " +
                            stringResource(R.string.jama) + " " + Money.format(st.jama) + " · " +
                            stringResource(R.string.entry_count, st.entries.toInt()), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * One period's udhar and jama totals side by side in their own colours, with the entry count
 * beneath.
 */
@Composable
private fun PeriodCard(title: String, p: Period) {
    SectionCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.udhar) + " " + Money.format(p.totalUdhar), color = Sk.udhar, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.jama) + " " + Money.format(p.totalJama), color = Sk.jama, fontWeight = FontWeight.Bold)
        }
        // The entry count is converted with toInt to fit the string's integer placeholder.
        Text(stringResource(R.string.entry_count, p.entries.toInt()), style = MaterialTheme.typography.bodySmall)
    }
}
