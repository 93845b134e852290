/*
 * Downloads a customer's transactions for one calendar month in pages and applies each to the sync
 * layer.
 */
package tech.jaldaza.smartkhata.ui.screens

import java.time.LocalDate
import java.time.ZoneId
import tech.jaldaza.smartkhata.Graph

private suspend fun loadMonthTransactions(m: LocalDate, graph: Graph, id: String) {
    // Failures are swallowed; pages applied before an error stay applied.
    runCatching {
        val zone = ZoneId.of("Asia/Kolkata")
        val first = m.withDayOfMonth(1)
        val start = first.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli()
        var offset = 0
        // Caps the scan at 5000 items, ten full pages.
        while (offset < 5000) {
            val page = graph.client.call { fetchTxPage(this, id, start, end, offset) }
            if (page.items.isEmpty()) break
            page.items.forEach { graph.sync.applyTx(it) }
            if (page.items.size < 500) break // last page
            offset += page.items.size
        }
    }
}
