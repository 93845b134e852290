/*
 * The card readers' status. The Bluetooth part asks for the permission when it is missing, lists
 * the paired devices and connects to the one tapped (kept as the shop's reader), shows the link's
 * state from the card bus and disconnects. Below come the last card read and which reader read it,
 * then the USB reader's hint and whether the phone's NFC is on.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.Manifest
import android.nfc.NfcAdapter
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import tech.jaldaza.smartkhata.input.BtState
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.StatusDot

/** Bluetooth reader choice and link, last card read, USB and NFC hints. */
@Composable
fun ReaderStatusScreen(g: Graph, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Collected from g.cards so the link state and the last-card section redraw whenever a new
    // value is published.
    val state by g.cards.btState.collectAsState()
    val lastUid by g.cards.lastUid.collectAsState()
    val lastSource by g.cards.lastSource.collectAsState()
    // Starts from the current grant and is re-read only when the permission prompt returns.
    var allowed by remember { mutableStateOf(g.bluetooth.hasPermission()) }
    // Local copy of the saved reader address. It is updated with prefs on every connect and
    // disconnect, so the radio buttons and the Disconnect button redraw.
    var address by remember { mutableStateOf(g.prefs.btReaderAddress) }
    // The callback ignores the prompt's boolean and asks g.bluetooth again, so allowed always
    // reflects what g.bluetooth reports.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = g.bluetooth.hasPermission() }
    // Keyed on allowed, so the bonded list is read again once permission is granted. Otherwise it
    // is read once while the screen stays composed.
    val paired = remember(allowed) { g.bluetooth.bondedDevices() }
    val title = MaterialTheme.typography.titleMedium
    SkScaffold(stringResource(R.string.card_reader), onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionCard {
                Text(stringResource(R.string.bt_reader), style = title, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.bt_reader_hint), style = MaterialTheme.typography.bodySmall)
                // The launch runs only on API 31 (S) and above, where BLUETOOTH_CONNECT is a
                // runtime permission. Below that, the click has no effect.
                if (!allowed) Button(onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) perm.launch(Manifest.permission.BLUETOOTH_CONNECT)
                }) { Text(stringResource(R.string.allow_bluetooth)) }
                else if (paired.isEmpty()) Text(stringResource(R.string.no_paired_devices))
                // Each paired entry destructures into a display name and an address. A tap saves
                // the address as the shop's reader before starting the link on g.scope rather than
                // on a scope of this screen.
                paired.forEach { (name, addr) ->
                    Row(Modifier.fillMaxWidth().clickable {
                        g.prefs.btReaderAddress = addr; address = addr
                        g.bluetooth.start(g.scope, addr)
                    }, verticalAlignment = Alignment.CenterVertically) {
                        // The RadioButton has no click handler of its own; the clickable row
                        // handles the tap.
                        RadioButton(addr == address, null)
                        Column { Text(name); Text(addr, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // CONNECTED, CONNECTING and OFF each get their own colour. FAILED and
                    // NO_PERMISSION both fall into else and share the udhar colour.
                    StatusDot(when (state) { BtState.CONNECTED -> Sk.ok; BtState.CONNECTING -> Sk.warn; BtState.OFF -> Sk.offline; else -> Sk.udhar })
                    Spacer(Modifier.width(8.dp))
                    // This when is used as an expression without an else, so any new BtState value
                    // needs a string here before it compiles.
                    Text(stringResource(when (state) {
                        BtState.OFF -> R.string.off
                        BtState.CONNECTING -> R.string.connecting
                        BtState.CONNECTED -> R.string.connected
                        BtState.FAILED -> R.string.connect_failed
                        BtState.NO_PERMISSION -> R.string.need_permission
                    }))
                }
                // Shown only while a reader is saved. It stops the link and clears both the saved
                // and the local address, so no row stays selected.
                if (address != null) OutlinedButton(onClick = {
                    g.bluetooth.stop(); g.prefs.btReaderAddress = null; address = null
                }) { Text(stringResource(R.string.disconnect)) }
            }
            SectionCard {
                Text(stringResource(R.string.last_card), style = title, fontWeight = FontWeight.SemiBold)
                // The section body appears once anything has been read. A source without a UID
                // still shows which reader it came from.
                if (lastUid.isNotEmpty() || lastSource.isNotEmpty()) {
                    if (lastUid.isNotEmpty()) Text(lastUid, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // Known source tags map to reader names. Any other tag is shown as the raw
                    // text.
                    Text(stringResource(R.string.read_by, when (lastSource) {
                        "bluetooth" -> stringResource(R.string.bt_reader)
                        "nfc" -> stringResource(R.string.phone_nfc)
                        "usb" -> stringResource(R.string.usb_reader)
                        "qr" -> stringResource(R.string.qr_card)
                        else -> lastSource
                    }))
                }
                Text(stringResource(R.string.reader_test_hint), style = MaterialTheme.typography.bodySmall)
            }
            SectionCard {
                Text(stringResource(R.string.usb_reader), style = title, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.usb_reader_hint), style = MaterialTheme.typography.bodySmall)
                // getDefaultAdapter returns null on phones without NFC, which shows not_available.
                // isEnabled is read during composition and is not observed, so the line changes
                // only when the screen recomposes for another reason.
                val nfc = remember { NfcAdapter.getDefaultAdapter(ctx) }
                Text(stringResource(R.string.phone_nfc) + ": " + stringResource(when {
                    nfc == null -> R.string.not_available
                    nfc.isEnabled -> R.string.on
                    else -> R.string.off
                }), style = title, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
