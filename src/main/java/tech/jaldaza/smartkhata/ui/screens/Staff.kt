/*
 * The shop's staff on the server: add one by name and mobile, switch one on or off, set the most
 * udhar one may give in a day (empty = no limit), or remove one. Every change is sent at once and
 * the list is loaded again.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.StaffIn
import tech.jaldaza.smartkhata.net.StaffPatch
import tech.jaldaza.smartkhata.net.UserOut
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/** Staff list with add, on/off, daily udhar limit and remove. */
@Composable
fun StaffScreen(g: Graph, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val offline = stringResource(R.string.error_offline)
    val error = remember { mutableStateOf<String?>(null) }
    // reload is only a counter; bumping it restarts the LaunchedEffect below, which fetches the
    // list again.
    var reload by remember { mutableIntStateOf(0) }
    // null until the first load; list.orEmpty() below shows no rows until then.
    var list by remember { mutableStateOf<List<UserOut>?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Holds the staff member whose limit dialog is open; null means that dialog is closed.
    var limitFor by remember { mutableStateOf<UserOut?>(null) }
    // If a load fails, list keeps its previous value.
    LaunchedEffect(reload) { g.ownerCall(error, offline) { staff() }?.let { list = it.items } }
    // Sends one change; the list reloads when it went through, and the dialogs close.
    fun send(call: suspend Api.() -> Any) = scope.launch {
        // A non-null result means success. On failure both dialogs stay open, so the ErrorText
        // inside them can show the error over the screen.
        if (g.ownerCall(error, offline, call) != null) { adding = false; limitFor = null; reload++ }
    }
    SkScaffold(stringResource(R.string.staff), onBack) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.staff_hint), style = MaterialTheme.typography.bodyMedium)
                    BigButton(stringResource(R.string.add_staff), Icons.Filled.PersonAdd, Sk.submit) { adding = true }
                    ErrorText(error.value)
                }
            }
            // Rows are keyed by staff id so each row keeps its identity when the list is reloaded.
            items(list.orEmpty(), key = { it.id }) { u ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(u.name, fontWeight = FontWeight.Bold)
                            Text(u.mobile, style = MaterialTheme.typography.bodySmall)
                            // A limit of 0 stands for no limit, so nothing is shown; the limit
                            // dialog sends 0 when its field is left empty.
                            if (u.dailyUdharLimit > 0) Text(stringResource(R.string.limit_value, u.dailyUdharLimit))
                        }
                        // The switch shows the server's isActive; toggling it only sends the
                        // patch, and the switch moves once the reloaded list arrives.
                        Switch(u.isActive, { on -> send { patchStaff(u.id, StaffPatch(isActive = on)) } })
                    }
                    Row {
                        TextButton(onClick = { limitFor = u }) { Text(stringResource(R.string.staff_daily_limit)) }
                        // Removal is sent at once, with no confirmation step.
                        TextButton(onClick = { send { deleteStaff(u.id) } }) { Text(stringResource(R.string.remove), color = Sk.udhar) }
                    }
                }
            }
        }
    }
    if (adding) {
        // name and mobile are remembered inside the if, so they are dropped when the dialog
        // closes, and each new add starts empty.
        var name by remember { mutableStateOf("") }
        var mobile by remember { mutableStateOf("") }
        // Save is enabled only for a non-blank name and a non-empty mobile; the name is trimmed
        // when sent, the mobile is sent as typed.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text(stringResource(R.string.add_staff)) },
            text = {
                Column {
                    OutlinedTextField(name, { name = it.take(80) }, label = { Text(stringResource(R.string.staff_name)) }, singleLine = true)
                    // Only digits are kept, at most ten.
                    OutlinedTextField(mobile, { mobile = it.filter(Char::isDigit).take(10) }, label = { Text(stringResource(R.string.mobile_number)) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    ErrorText(error.value)
                }
            },
            confirmButton = {
                TextButton(onClick = { send { addStaff(StaffIn(mobile, name.trim())) } }, enabled = name.isNotBlank() && mobile.isNotEmpty()) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    limitFor?.let { u ->
        var limit by remember(u) { mutableStateOf(if (u.dailyUdharLimit > 0) u.dailyUdharLimit.toString() else "") }
        // The field starts with the current limit, or empty when it is 0, and is keyed to the
        // staff member so another one gets fresh text; Save sends limit.toLongOrNull() ?: 0, so an
        // empty field clears the limit.
        AlertDialog(
            onDismissRequest = { limitFor = null },
            title = { Text(u.name) },
            text = {
                Column {
                    // Seven digits at most, so the largest limit that can be entered is 9,999,999.
                    OutlinedTextField(limit, { limit = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.staff_daily_limit)) },
                        supportingText = { Text(stringResource(R.string.staff_limit_hint)) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    ErrorText(error.value)
                }
            },
            confirmButton = {
                TextButton(onClick = { send { patchStaff(u.id, StaffPatch(dailyUdharLimit = limit.toLongOrNull() ?: 0)) } }) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { limitFor = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
