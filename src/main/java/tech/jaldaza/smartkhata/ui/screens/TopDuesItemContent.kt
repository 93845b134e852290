/*
 * Renders one entry of a lazy dues list as a tappable card. The row is picked by position from the
 * passed list. Its click handler is a remembered TopDuesRowAction, which opens the row's local
 * customer by key. The card lays out the customer name and an optional day count on the left,
 * with the formatted balance on the right.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.net.DueRow
import tech.jaldaza.smartkhata.ui.Sk

/**
 * One clickable card of the top dues list: customer name, days since the last
 * payment when known, and the outstanding balance.
 */
@Composable
internal fun LazyItemScope.TopDuesItemContent(
    items: List<DueRow>,
    index: Int,
    scope: CoroutineScope,
    graph: Graph,
    open: (String) -> Unit,
) {
    // index must lie within items; an out-of-range index throws here.
    val row = items[index]
    // remember keeps one lambda across recompositions until scope, graph, row or open changes, so
    // Surface is not handed a new onClick each time.
    val onClick = remember(scope, graph, row, open) { TopDuesRowAction(scope, graph, row, open) }
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 1.dp,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column all leftover width, pushing the balance to the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(row.customer.name, fontWeight = FontWeight.Bold)
                // daysSinceLastPayment wins; daysSincePayment is used only when it is null, so
                // null and 5 gives 5.
                val days = row.daysSinceLastPayment ?: row.daysSincePayment
                // When both values are null, the days line is left out.
                if (days != null) Text(
                    stringResource(R.string.days_since_payment, days),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                Money.format(row.balance),
                color = Sk.udhar,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
