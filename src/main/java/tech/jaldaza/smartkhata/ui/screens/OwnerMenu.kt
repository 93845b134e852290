/*
 * The owner's hub: one row per owner area, each opening its route through the caller. The menu
 * itself sits behind the owner PIN, so the rows navigate straight. ownerCall is the small wrapper
 * the owner screens use for their server calls: it turns a failure into the message the user
 * reads.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.ui.Routes
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/**
 * A single menu row: its [label], [icon], destination [route] and [color].
 */
private data class MenuItem(val label: Int, val icon: ImageVector, val route: String, val color: Color)

/**
 * Rows appear in this order. Each route doubles as a LazyColumn key, so a route may appear only
 * once here, since Compose rejects duplicate keys. Each row's colour tints only its icon.
 */
private val ownerItems = listOf(
    MenuItem(R.string.customers, Icons.Filled.People, Routes.CUSTOMERS, Sk.submit),
    MenuItem(R.string.reports, Icons.Filled.Assessment, Routes.REPORTS, Sk.jama),
    MenuItem(R.string.top_dues, Icons.AutoMirrored.Filled.TrendingUp, Routes.TOP_DUES, Sk.udhar),
    MenuItem(R.string.reminders, Icons.Filled.NotificationsActive, Routes.REMINDERS, Sk.warn),
    MenuItem(R.string.disputes, Icons.Filled.ReportProblem, Routes.DISPUTES, Sk.udharDark),
    MenuItem(R.string.inbox, Icons.Filled.Inbox, Routes.INBOX, Sk.submit),
    MenuItem(R.string.staff, Icons.Filled.Group, Routes.STAFF, Sk.jamaDark),
    MenuItem(R.string.devices, Icons.Filled.Devices, Routes.DEVICES, Sk.offline),
    MenuItem(R.string.catalog_title, Icons.Filled.Inventory2, Routes.CATALOG, Sk.jama),
    MenuItem(R.string.shop_profile, Icons.Filled.Store, Routes.SHOP, Sk.submit),
    MenuItem(R.string.card_reader, Icons.Filled.Contactless, Routes.READER, Sk.ok),
    MenuItem(R.string.scan_qr, Icons.Filled.QrCodeScanner, Routes.SCAN, Sk.ok),
    MenuItem(R.string.settings, Icons.Filled.Settings, Routes.SETTINGS, Sk.offline),
)

/** Owner hub: a row per owner route; [onOpen] gets the route. */
@Composable
fun OwnerMenuScreen(g: Graph, onBack: () -> Unit, onOpen: (String) -> Unit) {
    /**
     * This screen makes no check of its own before showing the rows; onBack goes to the scaffold's
     * back action.
     */
    SkScaffold(stringResource(R.string.owner_menu), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first item is the shop name from prefs. It is unkeyed and sits ahead of the
            // keyed rows.
            item { Text(g.prefs.shopName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            // Each tap only hands the route to onOpen; this screen does no navigation itself.
            items(ownerItems, key = { it.route }) { m ->
                Surface(onClick = { onOpen(m.route) }, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp), tonalElevation = 1.dp) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon is decorative beside the label, so it has no content
                        // description.
                        Icon(m.icon, null, Modifier.size(28.dp), tint = m.color)
                        Spacer(Modifier.width(14.dp))
                        // label holds a string resource id, resolved here in the current app
                        // locale.
                        Text(stringResource(m.label), style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
}

/**
 * Runs [call] through the client. A failure is written to [error] as the user reads it (the
 * server's message, else [offline]) and gives null; success clears [error].
 */
internal suspend fun <T> Graph.ownerCall(error: MutableState<String?>, offline: String, call: suspend Api.() -> T): T? =
    try {
        // The call lambda has Api as its receiver, so callers write inbox() or markRead(id)
        // directly. The error is cleared only after the call returns, so an earlier message stays
        // up while a retry is in flight.
        client.call(call).also { error.value = null }
    } catch (e: CancellationException) {
        // Rethrown so that leaving a screen cancels its call quietly instead of writing the
        // offline message.
        throw e
    } catch (e: Exception) {
        // Callers treat the null as failure and skip their follow-up, as InboxScreen does by not
        // bumping its reload after a failed markRead.
        error.value = SyncEngine.friendly(e, offline); null
    }
