/*
 * The owner's shop settings inside the shop profile: the shop's UPI id and payee name, what happens
 * when a customer crosses the udhar limit, how often reminders are due, and when the daily summary
 * comes and whether it is also emailed. Its own Save sends them with patchProfileCall and stores
 * the shop the server returns; the fields start from Prefs and follow its shopTick.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import tech.jaldaza.smartkhata.net.ShopProfilePatch
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.Sk

/** Owner feature settings of the shop, saved on their own. */
@Composable
fun ShopFeatureSettings(g: Graph) {
    // The scope belongs to this composable, so a Save still in flight is cancelled if the settings
    // leave the screen.
    val scope = rememberCoroutineScope()
    // Both strings are read here because stringResource can only be called during composition, not
    // inside the click handler or coroutine.
    val offline = stringResource(R.string.error_offline)
    val savedMsg = stringResource(R.string.profile_saved)
    // Every field below is remembered with tick as its key, so each new shopTick value reloads
    // them all from Prefs and drops any unsaved edits.
    val tick by g.prefs.shopTick.collectAsState()
    var upiId by remember(tick) { mutableStateOf(g.prefs.upiId) }
    var upiName by remember(tick) { mutableStateOf(g.prefs.upiName) }
    var mode by remember(tick) { mutableStateOf(g.prefs.creditLimitMode) }
    // The interval is held as text so the field can be empty; it becomes a number only when the
    // patch is built.
    var days by remember(tick) { mutableStateOf(g.prefs.reminderIntervalDays.toString()) }
    var time by remember(tick) { mutableStateOf(g.prefs.dailySummaryTime) }
    var email by remember(tick) { mutableStateOf(g.prefs.dailySummaryEmail) }
    // busy and msg have no tick key, so a reload of the fields does not reset the button or hide
    // the saved message.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // This is kept as a MutableState object, not a delegated var, because ownerCall is given the
    // state itself.
    val error = remember { mutableStateOf<String?>(null) }
    SectionCard {
        Text(stringResource(R.string.upi_settings), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Trimming on every change drops a leading or trailing space as soon as it is typed; the
        // payee name below is only trimmed at save, so spaces between words can be typed.
        OutlinedTextField(upiId, { upiId = it.trim().take(80) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.upi_id)) })
        OutlinedTextField(upiName, { upiName = it.take(80) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.upi_name)) })
        Text(stringResource(R.string.credit_limit_mode), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The mode is a plain string; if Prefs holds any value other than "block" or "warn",
            // neither chip shows as selected until one is tapped.
            FilterChip(mode == "block", { mode = "block" }, { Text(stringResource(R.string.limit_block)) })
            FilterChip(mode == "warn", { mode = "warn" }, { Text(stringResource(R.string.limit_warn)) })
        }
        // Only digits are kept, at most three, so the interval runs from 0 to 999; an empty field
        // shows "0 days" in the suffix.
        OutlinedTextField(days, { days = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.reminder_interval)) },
            suffix = { Text(stringResource(R.string.n_days, days.toIntOrNull() ?: 0)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // The time is HH:MM, as the server keeps it.
        OutlinedTextField(time, { time = it.filter { c -> c.isDigit() || c == ':' }.take(5) }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text(stringResource(R.string.daily_summary_title)) })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.daily_summary_email), Modifier.weight(1f))
            Switch(email, { email = it })
        }
        ErrorText(error.value)
        msg?.let { Text(it, color = Sk.jama, fontWeight = FontWeight.SemiBold) }
        // The button stays disabled while busy, so a second tap cannot send a second patch before
        // the first returns.
        OutlinedButton(onClick = {
            busy = true; msg = null
            scope.launch {
                // An empty interval field gives toIntOrNull() = null, so reminderIntervalDays is
                // sent as null rather than 0.
                val patch = ShopProfilePatch(upiId = upiId, upiName = upiName.trim(), creditLimitMode = mode,
                    reminderIntervalDays = days.toIntOrNull(), dailySummaryTime = time, dailySummaryEmail = email)
                // A non-null result counts as success: the shop the server sends back is stored
                // through saveShop, and only then is the saved message shown.
                g.ownerCall(error, offline, patchProfileCall(patch))?.let { g.prefs.saveShop(it.shop); msg = savedMsg }
                // busy is cleared whether or not the call succeeded, so the button comes back
                // after a failure.
                busy = false
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.save)) }
    }
}
