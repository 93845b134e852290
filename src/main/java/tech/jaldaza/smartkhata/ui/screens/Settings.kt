/*
 * The phone's settings, for owner and staff alike: app language; the voice (its language, speed, a
 * test line that also tells whether the voice is installed, and the spoken-cue switches Prefs
 * holds); background card scanning; the owner PIN; sync status with sync now and retry of rejected
 * rows; the crash log; and logout. Logout pushes first and is refused while rows are still unsynced,
 * until the user confirms the warning and forces it. Every switch is written straight to Prefs.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.data.Prefs
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.service.CardScanService
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk

/** App, voice, scan, PIN, sync, crash-log and logout settings. */
@Composable
fun SettingsScreen(g: Graph, onBack: () -> Unit, onLanguageChanged: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = g.prefs
    // Local copies of the language, voice language and speed. Each tap writes prefs and the copy
    // together, so the chips and the speed text redraw.
    var lang by remember { mutableStateOf(p.language) }
    var voiceLang by remember { mutableStateOf(p.voiceLanguage) }
    var speed by remember { mutableStateOf(p.voiceSpeed) }
    // Holds the string id of the voice test's state: checking, ready or missing. null before any
    // test, so nothing shows.
    var voiceCheck by remember { mutableStateOf<Int?>(null) }
    var pinDialog by remember { mutableStateOf(false) }
    var logoutDialog by remember { mutableStateOf(false) }
    // false for a first logout try. It becomes true after g.repo.logout refuses, which shows the
    // warning and turns the next confirm into a forced logout.
    var pendingWarn by remember { mutableStateOf(false) }
    // The crash log is read once on entry. Clear also empties this copy so the text updates
    // without reading the file again.
    var crash by remember { mutableStateOf(CrashLog.read(ctx)) }
    val info by g.sync.info.collectAsState()
    val status by g.sync.status.collectAsState()
    // The flows are collected with 0 as the start value, so the counts read 0 until the first
    // emission.
    val pending by g.repo.pendingCount.collectAsState(0)
    val rejected by g.repo.rejectedCount.collectAsState(0)
    val head = MaterialTheme.typography.titleMedium
    // Clamps, saves and reapplies the voice setup. Example: at 2.0, Faster gives 2.1, which is
    // clamped back to 2.0; at 0.5, Slower gives 0.4, which becomes 0.5.
    fun speedTo(v: Float) { speed = v.coerceIn(0.5f, 2f); p.voiceSpeed = speed; g.configureVoice() }

    SkScaffold(stringResource(R.string.settings), onBack) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Empty names are dropped, so no stray separator shows. If both are empty, the line
            // gets an empty name.
            Text(stringResource(R.string.logged_in_as, listOf(p.userName, p.shopName).filter { it.isNotEmpty() }.joinToString(" · ")))
            SectionCard {
                Text(stringResource(R.string.language), style = head, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Languages.all.forEach { l ->
                        FilterChip(lang == l.code, {
                            // Saves the code, moves the chip, reconfigures the voice for the new
                            // language, and passes the code to onLanguageChanged.
                            p.language = l.code; lang = l.code; g.configureVoice(); onLanguageChanged(l.code)
                        }, { Text(l.displayName) })
                    }
                }
            }
            SectionCard {
                Text(stringResource(R.string.voice), style = head, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.voice_language), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.voice_language_hint), style = MaterialTheme.typography.bodySmall)
                // The chip list starts with null, the same-as-app choice, followed by every
                // language's code.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // null follows the app language.
                    (listOf<String?>(null) + Languages.all.map { it.code }).forEach { code ->
                        FilterChip(voiceLang == code, { p.voiceLanguage = code; voiceLang = code; g.configureVoice() },
                            { Text(code?.let { Languages.byCode(it).displayName } ?: stringResource(R.string.voice_same_as_app)) })
                    }
                }
                Text(stringResource(R.string.voice_speed), fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { speedTo(speed - 0.1f) }) { Text(stringResource(R.string.slower)) }
                    // The speed is shown to one decimal, so float steps such as 1.2000001 read as
                    // 1.2.
                    Text(stringResource(R.string.voice_speed_value, "%.1f".format(speed)))
                    OutlinedButton(onClick = { speedTo(speed + 0.1f) }) { Text(stringResource(R.string.faster)) }
                }
                // Goes through speedTo, so the default gets the same clamp, save and voice
                // reconfiguration.
                TextButton(onClick = { speedTo(Prefs.DEFAULT_VOICE_SPEED) }) { Text(stringResource(R.string.reset_default)) }
                // The test line is said to the end only when the language's voice is there.
                OutlinedButton(onClick = {
                    scope.launch {
                        // Shown while speakAwait runs; the result replaces it when the speech
                        // ends.
                        voiceCheck = R.string.voice_checking
                        // The phrase comes from the pack for p.voiceLang. The outcome is set from
                        // speakAwait's boolean.
                        val ok = g.speaker.speakAwait(g.speaker.pack(p.voiceLang).phrase("voice_test"))
                        voiceCheck = if (ok) R.string.voice_ready else R.string.voice_missing
                    }
                }) { Text(stringResource(R.string.test_voice)) }
                // A missing voice shows VoiceMissingBanner in place of the plain text. The
                // checking and ready states show their string.
                if (voiceCheck == R.string.voice_missing) VoiceMissingBanner(g) else voiceCheck?.let { Text(stringResource(it)) }
                // Only this switch acts at once beyond prefs, turning the speaker on or off. The
                // switches below just write their pref.
                SettingSwitch(R.string.voice_announce, null, p.voiceOn) { p.voiceOn = it; g.speaker.setEnabled(it) }
                SettingSwitch(R.string.voice_beep, R.string.voice_beep_hint, p.beepCueOn) { p.beepCueOn = it }
                SettingSwitch(R.string.voice_face_announce, R.string.voice_face_announce_hint, p.faceAnnounceOn) { p.faceAnnounceOn = it }
                SettingSwitch(R.string.voice_understand_announce, R.string.voice_understand_announce_hint, p.understandAnnounceOn) { p.understandAnnounceOn = it }
                SettingSwitch(R.string.face_confirm_name, R.string.face_confirm_name_hint, p.faceConfirmOn) { p.faceConfirmOn = it }
                SettingSwitch(R.string.voice_assistant, R.string.voice_assistant_hint, p.voiceAssistantOn) { p.voiceAssistantOn = it }
            }
            // The section exists only when the bg_card_scan feature is on for this phone's prefs.
            if (p.feature("bg_card_scan")) SectionCard {
                SettingSwitch(R.string.bg_scan, R.string.bg_scan_hint, p.bgScanOn) {
                    p.bgScanOn = it
                    // The pref is written before the service is started or stopped.
                    if (it) CardScanService.start(ctx) else CardScanService.stop(ctx)
                }
            }
            // Only owners see the PIN change; staff never get the dialog.
            if (p.isOwner) SectionCard {
                Text(stringResource(R.string.security), style = head, fontWeight = FontWeight.SemiBold)
                OutlinedButton(onClick = { pinDialog = true }) { Text(stringResource(R.string.change_pin)) }
            }
            SectionCard {
                Text(stringResource(R.string.sync_title), style = head, fontWeight = FontWeight.SemiBold)
                Text(if (pending > 0) stringResource(R.string.sync_pending, pending) else stringResource(R.string.sync_all_done))
                // A lastOkAtMs of 0 means no sync has succeeded yet. Otherwise the time is shown
                // relative to now, such as minutes ago.
                Text(if (info.lastOkAtMs > 0) stringResource(R.string.sync_last_ok, DateUtils.getRelativeTimeSpanString(info.lastOkAtMs))
                    else stringResource(R.string.sync_never), style = MaterialTheme.typography.bodySmall)
                info.error?.let { e ->
                    ErrorText(stringResource(R.string.sync_last_error, stringResource(when {
                        e == SyncEngine.OFFLINE -> R.string.sync_err_offline
                        e == SyncEngine.SESSION_EXPIRED -> R.string.sync_err_session
                        e.startsWith("HTTP_5") -> R.string.sync_err_server
                        else -> R.string.sync_err_other
                    })))
                }
                // The button is disabled and relabelled while a sync runs, so taps cannot start
                // another.
                val syncing = status == SyncEngine.Status.SYNCING
                OutlinedButton(onClick = { scope.launch { g.sync.syncNow() } }, enabled = !syncing) {
                    Text(stringResource(if (syncing) R.string.sync_running else R.string.sync_now))
                }
                if (rejected > 0) {
                    Text(stringResource(R.string.sync_rejected) + ": " + rejected, color = Sk.udhar)
                    // The two calls run in sequence in one coroutine, so the push starts only
                    // after retryRejected returns.
                    OutlinedButton(onClick = { scope.launch { g.sync.retryRejected(); g.sync.syncNow() } }) {
                        Text(stringResource(R.string.sync_retry_rejected))
                    }
                }
            }
            SectionCard {
                Text(stringResource(R.string.crash_log), style = head, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.crash_log_hint), style = MaterialTheme.typography.bodySmall)
                // Only the last 2000 characters are shown. An empty log shows the placeholder
                // instead.
                Text(crash.takeLast(2000).ifEmpty { stringResource(R.string.crash_log_empty) },
                    fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                if (crash.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A failure while sharing is dropped silently.
                    OutlinedButton(onClick = { runCatching { CrashLog.share(ctx) } }) { Text(stringResource(R.string.share)) }
                    OutlinedButton(onClick = { CrashLog.clear(ctx); crash = "" }) { Text(stringResource(R.string.clear)) }
                }
            }
            BigButton(stringResource(R.string.log_out), Icons.AutoMirrored.Filled.Logout, Sk.udhar, Modifier.fillMaxWidth()) {
                // Reset on every open, so each new attempt starts with an unforced logout.
                pendingWarn = false; logoutDialog = true
            }
        }
    }

    // logout returns true when done, which closes the dialog. A false result keeps it open and
    // shows the warning.
    if (logoutDialog) AlertDialog(
        onDismissRequest = { logoutDialog = false },
        title = { Text(stringResource(R.string.logout_confirm)) },
        text = { if (pendingWarn) ErrorText(stringResource(R.string.logout_pending_warning)) },
        // After the warning, the same button logs out anyway (the unsynced rows are lost).
        confirmButton = {
            TextButton(onClick = {
                scope.launch { if (g.repo.logout(force = pendingWarn)) logoutDialog = false else pendingWarn = true }
            }) { Text(stringResource(R.string.log_out), color = Sk.udhar) }
        },
        dismissButton = { TextButton(onClick = { logoutDialog = false }) { Text(stringResource(R.string.cancel)) } },
    )

    // These states live inside the if, so they are forgotten when the dialog closes and a reopen
    // starts with empty fields and no error.
    if (pinDialog) {
        var old by remember { mutableStateOf("") }
        var newPin by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        // Save is enabled only with a full-length new PIN. The old PIN is checked only when one is
        // set, so a first PIN needs none. A wrong old PIN keeps the dialog open with pin_wrong.
        AlertDialog(
            onDismissRequest = { pinDialog = false },
            title = { Text(stringResource(R.string.change_pin)) },
            text = {
                Column {
                    PinField(R.string.old_pin, old) { old = it }
                    PinField(R.string.new_pin, newPin) { newPin = it }
                    if (wrong) ErrorText(stringResource(R.string.pin_wrong))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (p.hasPin && !p.checkPin(old)) wrong = true else { p.setPin(newPin); pinDialog = false }
                }, enabled = newPin.length == PIN_LENGTH) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { pinDialog = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** A titled switch with an optional hint, written through [set]. */
@Composable
private fun SettingSwitch(title: Int, hint: Int?, initial: Boolean, set: (Boolean) -> Unit) {
    // initial is read only the first time, because remember has no key. Later changes to the pref
    // from elsewhere do not move the switch.
    var on by remember { mutableStateOf(initial) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title))
            hint?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
        }
        // The switch moves at once and the new value is passed to set in the same tap.
        Switch(on, { on = it; set(it) })
    }
}

@Composable
private fun PinField(label: Int, value: String, onChange: (String) -> Unit) {
    // Non-digits are dropped and the rest is cut to PIN_LENGTH. Example: pasting "12a345" leaves
    // "1234".
    OutlinedTextField(value, { onChange(it.filter(Char::isDigit).take(PIN_LENGTH)) }, label = { Text(stringResource(label)) },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
}
