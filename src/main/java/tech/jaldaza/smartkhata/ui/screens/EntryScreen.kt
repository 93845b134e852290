/*
 * The entry screen: one customer's balance, the amount keypad with UDHAR / JAMA, an optional note
 * and photo, and the save with its over-limit warning or block, the customer's code for a manual
 * udhar, the saved state and a short undo. With the voice assistant on, a VoiceController runs the
 * spoken conversation over a VoiceFlow for this customer through the steps further down (save,
 * speak, listen, cue, lookup, switch, the AI brain and the AI listener), and the screen shows its
 * chat, the running bill and what it is doing.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.File
import java.util.UUID
import kotlin.collections.emptyList
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Announce
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.core.Feature
import tech.jaldaza.smartkhata.core.ItemParser
import tech.jaldaza.smartkhata.core.ListenResult
import tech.jaldaza.smartkhata.core.ListenStatus
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.core.VoiceTestHooks
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.Saved
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.ConvTurnIn
import tech.jaldaza.smartkhata.net.ConversationIn
import tech.jaldaza.smartkhata.net.Ok
import tech.jaldaza.smartkhata.net.OtpOut
import tech.jaldaza.smartkhata.net.VoiceChatLine
import tech.jaldaza.smartkhata.net.VoiceItemDto
import tech.jaldaza.smartkhata.net.VoiceStateDto
import tech.jaldaza.smartkhata.net.VoiceTurnMeta
import tech.jaldaza.smartkhata.ui.Avatar
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SectionCard
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.StatusDot
import tech.jaldaza.smartkhata.ui.rememberPhotoPicker
import tech.jaldaza.smartkhata.voice.AudioCapture
import tech.jaldaza.smartkhata.voice.Beep
import tech.jaldaza.smartkhata.voice.Listener
import tech.jaldaza.smartkhata.voice.VoicePack

/** Seconds the undo button stays after a save. */
private const val UNDO_S = 10

/**
 * A card tap ([autoConfirm], with the card's id in [scannedCardId] once it has one) or a face
 * match ([faceEntry]) names the customer; otherwise a udhar may need the customer's code. [amount]
 * and [entryType] prefill the keypad; [voiceEntry] starts the voice assistant; [onOpenScan] opens
 * another customer's entry when the conversation switches to them.
 */
@Composable
fun EntryScreen(
    g: Graph, key: String, amount: Long?, entryType: String?, autoConfirm: Boolean, scannedCardId: String?,
    voiceEntry: Boolean, faceEntry: Boolean, manualEntry: Boolean, onDone: () -> Unit, onOpenScan: (key: String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val customer by remember(key) { g.db.customers().observe(key) }.collectAsState(initial = null)
    val fromCard = autoConfirm
    val fromFace = faceEntry
    val cardId = scannedCardId.orEmpty()
    val pack = remember { g.speaker.pack(Languages.byCode(g.prefs.voiceLang).code) }
    val features by g.prefs.features.collectAsState()
    val otpFeature = features[Feature.MANUAL_ENTRY_OTP] == true
    val notesOn = features[Feature.ENTRY_NOTE_PHOTO] == true
    val lang = g.prefs.language ?: "hi"
    val offline = stringResource(R.string.error_offline)
    val roomLocked = stringResource(R.string.room_voice_locked)

    val typed = remember { mutableStateOf(amount?.toString() ?: "") }
    val type = remember { mutableStateOf(entryType) }
    val note = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<File?>(null) }
    val saved = remember { mutableStateOf<Saved?>(null) }
    val savedType = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // A save parked until the customer's code is verified.
    val otpFor = remember { mutableStateOf<PendingSave?>(null) }
    val balance by produceState(0L, customer, saved.value) {
        customer?.let { value = g.repo.displayBalance(it, g.db.entries().pendingDelta(key)) }
    }
    val pickPhoto = rememberPhotoPicker { f -> photo.value?.delete(); photo.value = f }

    // ---- voice
    val chats = remember { mutableStateListOf<VoiceController.Chat>() }
    val vaPhase = remember { mutableStateOf(VoiceController.Phase.SPEAKING) }
    val vaListening = remember { mutableStateOf(false) }
    val vaOn = remember { mutableStateOf(false) }
    val vaJob = remember { mutableStateOf<Job?>(null) }
    val vaTurn = remember { mutableStateOf<VoiceController.Turn?>(null) }
    val vaFlow = remember { mutableStateOf<VoiceFlow?>(null) }
    val bill = remember { mutableStateOf(emptyList<ItemParser.Item>()) }
    val editLine = remember { mutableStateOf<Int?>(null) }
    val listener = remember { Listener(ctx.applicationContext) }
    DisposableEffect(listener) { VoiceDisposeEffect(listener, g, vaJob) }
    val voiceReady = g.prefs.feature(Feature.VOICE_ASSISTANT) && g.prefs.voiceAssistantOn && g.prefs.voiceOn

    suspend fun runVoice(c: CustomerEntity) {
        val code = Languages.byCode(g.prefs.voiceLang)
        val flow = VoiceFlow(false, code.code, g.catalog.catalog(), c.name,
            g.db.customers().allActive().map { it.clientUuid to it.name })
        vaFlow.value = flow; chats.clear()
        val outcome = Ref.ObjectRef<String>().apply { element = "" }
        val outType = Ref.ObjectRef<String>().apply { element = "" }
        val outNames = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
        val sessionKey = UUID.randomUUID().toString()
        val aiOn = g.prefs.feature(Feature.AI_VOICE)
        // The AI listener, unless it failed lately on this phone.
        val audio: (suspend (Long) -> VoiceController.AudioResult)? =
            if (aiOn && System.currentTimeMillis() >= g.aiAudioDownUntilMs)
                VoiceControlStep(sessionKey, Ref.IntRef(), AudioCapture(ctx.applicationContext), vaPhase, vaListening,
                    g, flow, c, chats, ctx)::invoke
            else null
        val activeCtl = arrayOfNulls<VoiceController>(1)
        val ctl = VoiceController(flow,
            speak = { speakAndStop(listener, g, it) },
            listen = { ms -> AwaitSpeakerIdle(g)(); listenForResult(listener, code.speechLocale, vaListening, ms) ?: ListenResult.silence },
            phrase = { k, a -> pack.phrase(k, *a.toList().toTypedArray()) },
            save = { st -> saveVoiceStep(st, pack, g, outcome, outType, outNames, flow, typed, type, otpFeature, cardId,
                fromFace, otpFor, chats, busy, fromCard, key, c, photo, notesOn, savedType, saved, saveError) },
            ai = if (aiOn) ({ heard -> understandHeard(flow, c, g, chats, heard, ::understandWithAi) }) else null,
            onTurn = { vaTurn.value = it; bill.value = flow.bill.toList() },
            audio = audio,
            chat = { chats.add(it) },
            phase = { vaPhase.value = it },
            note = { CrashLog.note("voice", it) },
            lookup = { voiceLookupStep(flow, g, key, it) },
            // A customer who showed a card or a face keeps the conversation; else the order goes
            // with the switch and waits there for confirmation.
            switchTo = { st ->
                if (fromCard || fromFace) abandonVoiceSwitch(st, outcome, roomLocked, g, chats, ::chatSay)
                else {
                    if (flow.total() > 0) g.voiceHandoff = Graph.VoiceHandoff(st.key, flow.bill.toList(), flow.total())
                    outcome.element = "switched"
                    onOpenScan(st.key)
                }
            },
            cue = { playVoiceCue(g, activeCtl, chats, ::chatSay) },
            onUnderstand = if (g.prefs.understandAnnounceOn) ({ g.speaker.speak(Announce.understanding(code.code)) })
                else ::noOpVoiceAction,
        )
        activeCtl[0] = ctl
        val handoff = g.voiceHandoff?.takeIf { it.key == key }?.also { g.voiceHandoff = null }
        val first = if (handoff != null && System.currentTimeMillis() - handoff.atMs < 60_000L)
            flow.onAiTurn(VoiceFlow.AiTurn(null, "save", handoff.items, totalPaise = (handoff.statedAmount ?: 0L) * 100))
        else flow.start()
        vaOn.value = true
        try {
            ctl.run(first)
        } finally {
            vaOn.value = false; vaListening.value = false
            bill.value = flow.bill.toList()
            if (audio != null && !ctl.audioOn) g.aiAudioDownUntilMs = System.currentTimeMillis() + 10 * 60_000L
            val body = ConversationIn(sessionKey, code.code, outcome.element, outType.element, outNames.element.size,
                outNames.element, c.name, turns = ctl.log.map {
                    ConvTurnIn(it.idx, it.stage, it.source, it.deviceText, it.transcript, it.intent, it.action,
                        it.appReply, it.turnId, it.tokens, it.audioMs, it.phraseAction)
                })
            // On the app's scope: the screen may be leaving.
            g.scope.launch { runCatching { g.client.call { postVoiceConversation(this, body) } } }
        }
    }

    fun startVoice(c: CustomerEntity) {
        vaJob.value?.cancel()
        vaJob.value = scope.launch { runVoice(c) }
    }
    val micAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) customer?.let { startVoice(it) }
    }
    fun askVoice(c: CustomerEntity) {
        if (VoiceTestHooks.active || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) startVoice(c)
        else micAsk.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Once, when the customer is first read.
    LaunchedEffect(Unit) { if (voiceEntry && voiceReady) askVoice(snapshotFlow { customer }.filterNotNull().first()) }

    fun save(c: CustomerEntity, t: String) {
        val amt = typed.value.toLongOrNull() ?: return
        saveError.value = null
        if (needsOtp(otpFeature, cardId, fromFace, t)) { otpFor.value = PendingSave(t, amt, note.value, null); return }
        scope.launch {
            val s = doSave(fromFace, fromCard, g, key, cardId, pack, c, photo, notesOn, savedType, typed, saved, busy,
                t, amt, note.value, null, null)
            if (s.error != null) saveError.value = s.error
        }
    }

    SkScaffold(stringResource(R.string.new_entry), onDone) { pad ->
        val c = customer ?: return@SkScaffold
        val amt = typed.value.toLongOrNull() ?: 0L
        val willCross = type.value == "UDHAR" && amt > 0 && overLimit(g, c, balance, amt)
        val blocked = willCross && g.prefs.creditLimitMode == "block"
        val errorText = saveError.value?.let {
            if (it == "OVER_LIMIT") stringResource(R.string.limit_crossed, rupees(c.udharLimit)) else it
        }
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ---- the customer and their balance
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(c.name, g.repo.photoOf(c), 56.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name, maxLines = 1, style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(when {
                        balance > 0 -> R.string.balance_due
                        balance < 0 -> R.string.balance_advance
                        else -> R.string.balance_clear
                    }) + "  " + Money.format(kotlin.math.abs(balance)),
                        color = if (balance > 0) Sk.udhar else Sk.jama, fontWeight = FontWeight.Bold)
                    if (c.udharLimit > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.limit_value, rupees(c.udharLimit)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (balance > c.udharLimit) Text("  " + stringResource(R.string.limit_crossed_short),
                            color = Sk.udhar, fontWeight = FontWeight.Bold)
                    }
                }
            }

            val s = saved.value
            if (s != null) {
                // ---- saved: new balance, where it is kept, undo for a few seconds, done
                val undoLeft by produceState(UNDO_S, s) { while (value > 0) { delay(1000); value-- } }
                SectionCard {
                    Text(stringResource(if (savedType.value == "JAMA") R.string.saved_jama else R.string.saved_udhar,
                        rupees(amt)), style = MaterialTheme.typography.titleLarge,
                        color = if (savedType.value == "JAMA") Sk.jama else Sk.udhar)
                    Text(stringResource(R.string.new_balance, rupees(s.newBalance)), style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(if (s.confirmedByServer) Sk.ok else Sk.warn)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(if (s.confirmedByServer) R.string.saved_on_server else R.string.saved_on_phone))
                    }
                    if (s.overLimit) Text(stringResource(R.string.limit_crossed, rupees(c.udharLimit)), color = Sk.udhar)
                    if (undoLeft > 0) OutlinedButton(
                        onClick = { scope.launch { UndoSavedEntry(g, s, pack, saved, typed, type)() } },
                        enabled = !busy.value,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Undo, null)
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.undo_seconds, undoLeft))
                    }
                }
                BigButton(stringResource(R.string.done), Icons.Filled.Check, Sk.submit, Modifier.fillMaxWidth(), onClick = onDone)
            } else {
                // ---- the keypad entry
                Text(Money.format(amt), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 44.sp,
                    fontWeight = FontWeight.Black, color = when (type.value) { "UDHAR" -> Sk.udhar; "JAMA" -> Sk.jama; else -> MaterialTheme.colorScheme.onSurface })
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for ((t, label, color) in listOf(Triple("UDHAR", R.string.udhar, Sk.udhar), Triple("JAMA", R.string.jama, Sk.jama))) {
                        val on = type.value == t
                        FilledTonalButton({ type.value = t }, Modifier.weight(1f).height(56.dp),
                            colors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors(
                                containerColor = if (on) color else color.copy(alpha = 0.12f),
                                contentColor = if (on) androidx.compose.ui.graphics.Color.White else color)) {
                            Text(stringResource(label), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                if (type.value == null && amt > 0) Text(stringResource(R.string.choose_udhar_jama), color = Sk.warn)
                if (willCross) Text(stringResource(R.string.limit_will_cross, rupees(c.udharLimit)),
                    color = if (blocked) Sk.udhar else Sk.warn, fontWeight = FontWeight.SemiBold)
                for (row in listOf("123", "456", "789", "C0⌫")) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (k in row) FilledTonalButton({ typed.value = Money.press(typed.value, k) },
                        Modifier.weight(1f).height(60.dp),
                        enabled = !k.isDigit() || typed.value.length < Money.MAX_DIGITS) {
                        when (k) {
                            '⌫' -> Icon(Icons.AutoMirrored.Filled.Backspace, stringResource(R.string.key_backspace))
                            'C' -> Text(stringResource(R.string.key_clear))
                            else -> Text(k.toString(), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (plus in listOf(10L, 50L, 100L, 500L)) OutlinedButton({ typed.value = Money.add(typed.value, plus) },
                        Modifier.weight(1f)) { Text("+$plus") }
                }
                if (notesOn) {
                    OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.entry_note)) }, maxLines = 3)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(pickPhoto) {
                            Icon(Icons.Filled.AddAPhoto, null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.entry_photo))
                        }
                        photo.value?.let {
                            Spacer(Modifier.width(12.dp))
                            AsyncImage(it, null, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                        }
                    }
                }
                if (manualEntry && otpFeature) Text(stringResource(R.string.manual_udhar_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                ErrorText(errorText)
                BigButton(stringResource(R.string.save), Icons.Filled.Save, Sk.submit, Modifier.fillMaxWidth(), 64.dp,
                    enabled = amt > 0 && type.value != null && !busy.value && !blocked) { save(c, type.value!!) }
            }

            // ---- voice: what it is doing, the chat and the running bill
            if (vaOn.value || chats.isNotEmpty()) SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (vaListening.value) { StatusDot(Sk.udhar, 12.dp); Spacer(Modifier.width(6.dp)) }
                    Text(if (!vaOn.value) "" else stringResource(when (vaPhase.value) {
                        VoiceController.Phase.SPEAKING -> R.string.va_speaking
                        VoiceController.Phase.LISTENING_AI -> R.string.va_listening
                        VoiceController.Phase.UNDERSTANDING -> R.string.va_understanding
                        VoiceController.Phase.LISTENING_PHONE -> R.string.va_listening_phone
                    }), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    if (vaOn.value) TextButton({ vaJob.value?.cancel(); g.speaker.stop() }) {
                        Icon(Icons.Filled.Stop, null); Text(stringResource(R.string.va_stop))
                    } else if (voiceReady) TextButton({ askVoice(c) }) { Icon(Icons.Filled.Mic, null); Text(stringResource(R.string.speak)) }
                }
                val turn = vaTurn.value
                if (vaOn.value && turn?.stage?.name?.startsWith("CONFIRM") == true) Text(stringResource(R.string.va_say_yes), color = Sk.submit)
                for (line in chats.takeLast(6)) Text(line.text, Modifier.fillMaxWidth(),
                    textAlign = if (line.fromUser) TextAlign.End else TextAlign.Start,
                    color = if (line.fromUser) Sk.submit else MaterialTheme.colorScheme.onSurface)
                Text(if (turn == null) stringResource(R.string.vh_nothing) else listOf(
                    stringResource(R.string.vh_heard, turn.heard), stringResource(R.string.vh_understood, turn.action.name),
                    stringResource(R.string.vh_stage, turn.stage.name), stringResource(R.string.vh_mic, turn.mic.name),
                ).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The running bill.
                Row {
                    for ((w, h) in listOf(3f to R.string.va_col_item, 1.5f to R.string.va_col_qty,
                            1.5f to R.string.va_col_price, 1.5f to R.string.va_col_total))
                        Text(stringResource(h), Modifier.weight(w), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(80.dp))
                }
                if (bill.value.isEmpty()) Text(stringResource(R.string.va_items_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                bill.value.forEachIndexed { i, l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(l.name, Modifier.weight(3f), maxLines = 1)
                        Text(l.qtyMilli?.let { qtyText(it) + " " + l.unit.orEmpty() }.orEmpty(), Modifier.weight(1.5f))
                        Text(l.totalPaise?.let { t -> l.qtyMilli?.takeIf { it > 0 }?.let { Money.formatPaise(Money.mulDivRound(t, 1000, it)) } }.orEmpty(),
                            Modifier.weight(1.5f))
                        Text(l.totalPaise?.let { Money.formatPaise(it) }.orEmpty(), Modifier.weight(1.5f))
                        IconButton({ editLine.value = i }, Modifier.size(40.dp)) { Icon(Icons.Filled.Edit, stringResource(R.string.va_edit)) }
                        IconButton({ vaFlow.value?.let { it.removeLine(i); bill.value = it.bill.toList() } }, Modifier.size(40.dp)) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.va_delete))
                        }
                    }
                }
                Text(stringResource(R.string.va_total) + "  " + Money.format(vaFlow.value?.total() ?: 0L), fontWeight = FontWeight.Bold)
            } else if (voiceReady) OutlinedButton({ askVoice(c) }, Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Mic, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.speak))
            }
        }
    }

    val c = customer ?: return
    // ---- one bill line changed by hand
    val i = editLine.value
    val flow = vaFlow.value
    if (i != null && flow != null && i in flow.bill.indices) {
        val l = flow.bill[i]
        val name = remember(i) { mutableStateOf(l.name) }
        val qty = remember(i) { mutableStateOf(l.qtyMilli?.let { qtyText(it) }.orEmpty()) }
        val unit = remember(i) { mutableStateOf(l.unit.orEmpty()) }
        val total = remember(i) { mutableStateOf(l.totalPaise?.let { Money.formatPaise(it) }.orEmpty()) }
        AlertDialog(onDismissRequest = { editLine.value = null },
            title = { Text(stringResource(R.string.va_edit)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((st, label) in listOf(name to R.string.va_col_item, qty to R.string.va_col_qty,
                            unit to R.string.va_unit, total to R.string.va_col_total))
                        OutlinedTextField(st.value, { st.value = it }, label = { Text(stringResource(label)) }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton({
                    flow.setLine(i, ItemParser.Item(name.value.trim().ifEmpty { l.name },
                        qty.value.toDoubleOrNull()?.let { Math.round(it * 1000) },
                        unit.value.trim().ifEmpty { null }, total.value.toDoubleOrNull()?.let { Math.round(it * 100) }))
                    bill.value = flow.bill.toList(); editLine.value = null
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton({ editLine.value = null }) { Text(stringResource(R.string.cancel)) } })
    }

    // ---- the customer's code for a manual udhar
    val pending = otpFor.value
    if (pending != null) {
        val code = remember { mutableStateOf("") }
        val otpError = remember { mutableStateOf("") }
        val sent = remember { mutableStateOf<OtpOut?>(null) }
        val notSynced = stringResource(R.string.otp_not_synced)
        val noContact = stringResource(R.string.otp_no_contact)
        val otpOffline = stringResource(R.string.otp_offline)
        AlertDialog(onDismissRequest = { otpFor.value = null },
            title = { Text(stringResource(R.string.otp_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(if (sent.value == null) R.string.otp_needed_hint else R.string.otp_explain))
                    if (c.mobile.isNotEmpty()) Text(stringResource(R.string.otp_mobile_line, c.mobile))
                    if (c.email.isNotEmpty()) Text(stringResource(R.string.otp_email_line, c.email))
                    sent.value?.let { o ->
                        Text(when (o.sentVia) {
                            "sms" -> stringResource(R.string.otp_sent_sms)
                            "email" -> stringResource(R.string.otp_sent_mail)
                            else -> stringResource(R.string.otp_sent_to, o.destination)
                        }, color = Sk.jama)
                    }
                    OutlinedTextField(code.value, { code.value = it.filter(Char::isDigit) }, enabled = sent.value != null,
                        label = { Text(stringResource(R.string.otp_code)) }, singleLine = true)
                    if (otpError.value.isNotEmpty()) ErrorText(otpError.value)
                }
            },
            confirmButton = {
                val id = c.serverId
                // One button: it sends the code, then verifies it and saves.
                TextButton(enabled = !busy.value && (sent.value == null || code.value.isNotEmpty()), onClick = {
                    when {
                        id == null -> otpError.value = notSynced
                        sent.value != null -> {
                            busy.value = true
                            scope.launch {
                                submitManualOtp({ token ->
                                    scope.launch {
                                        SaveAndPayEntry(pending, token, fromFace, fromCard, g, key, cardId, pack, c, photo,
                                            notesOn, savedType, typed, saved, busy, saveError)()
                                        otpFor.value = null
                                    }
                                }, g, lang, offline, id, code, otpError, busy)
                            }
                        }
                        c.mobile.isEmpty() && c.email.isEmpty() -> otpError.value = noContact
                        else -> scope.launch {
                            busy.value = true
                            try {
                                sent.value = g.client.call { requestManualOtp(id) }; otpError.value = ""
                            } catch (e: ApiException) { otpError.value = e.message(lang) }
                            catch (e: Exception) { if (e is CancellationException) throw e; otpError.value = otpOffline }
                            busy.value = false
                        }
                    }
                }) { Text(stringResource(if (sent.value == null) R.string.otp_send else R.string.otp_verify_save)) }
            },
            dismissButton = { TextButton({ otpFor.value = null }) { Text(stringResource(R.string.cancel)) } })
    }
}

private fun rupees(n: Long): String = Money.format(n).replace("₹", "")

private fun qtyText(milli: Long): String =
    if (milli % 1000 == 0L) (milli / 1000).toString() else (milli / 1000.0).toString()

/** A udhar of [amount] takes the customer past their limit, where the shop keeps limits. */
private fun overLimit(g: Graph, c: CustomerEntity, balance: Long, amount: Long): Boolean =
    g.prefs.feature(Feature.CREDIT_LIMIT) && c.udharLimit > 0 && balance + amount > c.udharLimit

/**
 * Saves one entry through the repo, as the keypad and the voice do. A udhar past the limit is
 * refused where the shop blocks it ("OVER_LIMIT"); a save that fails reports its error and changes
 * nothing on screen. A good one becomes the screen's saved entry, with its type and amount, and is
 * spoken unless [announce] is off (the voice conversation speaks its own line).
 */
internal suspend fun doSave(
    fromFace: Boolean, fromCard: Boolean, g: Graph, key: String, cardId: String, pack: VoicePack,
    customer: CustomerEntity, photo: MutableState<File?>, notesOn: Boolean, savedType: MutableState<String?>,
    amountState: MutableState<String>, saved: MutableState<Saved?>, busy: MutableState<Boolean>,
    type: String, amount: Long, note: String, mode: String?, otpToken: String?, announce: Boolean = true,
): Saved {
    busy.value = true
    val s = try {
        val bal = g.repo.displayBalance(customer, g.db.entries().pendingDelta(key))
        if (type == "UDHAR" && g.prefs.creditLimitMode == "block" && overLimit(g, customer, bal, amount))
            Saved("", bal, false, true, "OVER_LIMIT")
        else g.repo.addEntry(key, type, amount, note, cardId.ifEmpty { null },
            mode ?: if (fromFace) "face" else if (fromCard) "card" else null,
            otpToken, photo.value.takeIf { notesOn })
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Saved("", 0, false, false, (e as? ApiException)?.message(g.prefs.language ?: "hi") ?: e.javaClass.simpleName)
    } finally {
        busy.value = false
    }
    if (s.error == null) {
        saved.value = s; savedType.value = type; amountState.value = amount.toString()
        if (notesOn) photo.value = null
        if (announce) g.speaker.speak(pack.savedLine(type, amount, s.newBalance))
    }
    return s
}

/** A udhar written without the customer's card or face needs their code, where the shop asks for it. */
private fun needsOtp(otpFeature: Boolean, cardId: String, fromFace: Boolean, type: String): Boolean =
    otpFeature && cardId.isEmpty() && !fromFace && type == "UDHAR"

/** A line the app says, into the conversation shown on screen. */
private fun chatSay(chats: SnapshotStateList<VoiceController.Chat>, text: String) {
    if (text.isNotBlank()) chats.add(VoiceController.Chat(false, text))
}

/** The flow's state as the AI reads it: stage, customer, language, the bill and the last lines said. */
private fun voiceState(flow: VoiceFlow, customer: CustomerEntity?, chats: List<VoiceController.Chat>) = VoiceStateDto(
    flow.stageName(), customer?.name.orEmpty(), flow.lang,
    flow.bill.firstOrNull { it.totalPaise == null }?.name.orEmpty(),
    flow.bill.map { VoiceItemDto(it.name, (it.qtyMilli ?: 1000L) / 1000.0, it.unit.orEmpty(),
        lineTotalPaise = it.totalPaise ?: 0L, needsPrice = it.totalPaise == null) },
    chats.takeLast(8).map { VoiceChatLine(if (it.fromUser) "user" else "app", it.text) },
)

/** An AI bill line as the flow keeps it: quantity in thousandths, total in paise. */
private fun aiItem(d: VoiceItemDto): ItemParser.Item {
    val qty = Math.round(d.qty * 1000)
    return ItemParser.Item(d.name, qty, d.unit.ifBlank { null },
        d.lineTotalPaise.takeIf { it > 0 } ?: d.unitPricePaise.takeIf { it > 0 }?.let { Money.mulDivRound(it, qty, 1000) })
}

/**
 * The AI brain: words the flow could not place go to the server with the flow's state, and its
 * reading comes back as the flow's next steps. Without a reading the flow takes the words itself.
 */
private suspend fun understandWithAi(
    flow: VoiceFlow, known: CustomerEntity?, g: Graph, transcript: SnapshotStateList<VoiceController.Chat>,
    heard: List<VoiceFlow.Heard>,
): List<VoiceFlow.Step> {
    val out = try { g.client.call { understandVoice(voiceState(flow, known, transcript), heard) } }
        catch (e: Exception) { if (e is CancellationException) throw e; null }
    if (out == null || !out.ok) return flow.onHeard(heard)
    val r = out.result
    return flow.onAiTurn(VoiceFlow.AiTurn(heard.first().text, r.intent, r.items.map(::aiItem), r.amountPaise,
        r.targetItem, r.customerName))
}

/**
 * The AI listener's turn: one clip (the test hook's, else the microphone's) goes up with the
 * flow's state, and the server's transcript and reading come back. A clip that could not be had
 * reports why; a dead level meter hands the turn to the phone recogniser.
 */
internal suspend fun audioTurn(
    audioCap: AudioCapture, vaPhase: MutableState<VoiceController.Phase>, vaListening: MutableState<Boolean>, g: Graph,
    flow: VoiceFlow, customer: CustomerEntity, chats: SnapshotStateList<VoiceController.Chat>, ctx: Context,
    sessionKey: String, idx: Int, ms: Long,
): VoiceController.AudioResult {
    vaListening.value = true
    val clip = try {
        VoiceTestHooks.clip?.invoke(ms)?.let { AudioCapture.Clip(it.first, "audio/wav", it.second) }
            ?: audioCap.record(ms).let { (clip, fail) ->
                clip ?: return VoiceController.AudioResult(when (fail) {
                    AudioCapture.Fail.NO_PERMISSION -> ListenStatus.NO_PERMISSION
                    AudioCapture.Fail.ERROR -> ListenStatus.ERROR
                    else -> ListenStatus.NO_SPEECH
                }, null, meterDead = fail == AudioCapture.Fail.METER_DEAD)
            }
    } finally {
        vaListening.value = false
    }
    vaPhase.value = VoiceController.Phase.UNDERSTANDING
    val meta = VoiceTurnMeta(sessionKey, idx, voiceState(flow, customer, chats), audioMs = clip.durationMs)
    val part = MultipartBody.Part.createFormData("audio", if (clip.mime == "audio/wav") "turn.wav" else "turn.aac",
        clip.bytes.toRequestBody(clip.mime.toMediaType()))
    val out = try {
        AudioTurnClientCall(g, part, Json.encodeToString(VoiceTurnMeta.serializer(), meta)
            .toRequestBody("application/json".toMediaType()))()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        CrashLog.log(ctx, "voice turn", e)
        return VoiceController.AudioResult(ListenStatus.NETWORK, null, audioMs = clip.durationMs)
    }
    if (!out.ok) return VoiceController.AudioResult(ListenStatus.ERROR, null, out.turnId, out.tokens, clip.durationMs)
    val r = out.result
    return VoiceController.AudioResult(if (out.transcript.isBlank()) ListenStatus.NO_SPEECH else ListenStatus.OK,
        VoiceFlow.AiTurn(out.transcript, r.intent, r.items.map(::aiItem), r.amountPaise, r.targetItem, r.customerName, r.totalPaise),
        out.turnId, out.tokens, clip.durationMs)
}

/*
 * Turns a voice-flow Save step into either an OTP request or a real ledger save, and reports what
 * happened through the Ref out-values and shared Compose states. When needsOtp holds, the pending
 * save is parked in otpForState and nothing is written. Otherwise doSave runs once for the step's
 * type. After a successful save with paidNow above zero, it runs a second time as a JAMA entry.
 * The follow-up steps come only from flow.onSaved, so the caller's loop keeps going only after the
 * main save succeeded.
 */

// Handles a Save step coming back from the voice flow: asks for an OTP or saves it via doSave.
// Returns follow-up steps for the caller's loop to process; a side-effect-only step returns an empty list.
private suspend fun saveVoiceStep(
    step: VoiceFlow.Step.Save,
    pack: VoicePack, graph: Graph, outcome: Ref.ObjectRef<String>, outType: Ref.ObjectRef<String>,
    outNames: Ref.ObjectRef<List<String>>,
    flow: VoiceFlow, amountState: MutableState<String>, typeState: MutableState<String?>,
    otpFeature: Boolean, cardId: String, fromFace: Boolean, otpForState: MutableState<PendingSave?>,
    chats: SnapshotStateList<VoiceController.Chat>, busyState: MutableState<Boolean>, fromCard: Boolean, key: String,
    customer: CustomerEntity, photoState: MutableState<File?>, notesOn: Boolean, savedTypeState: MutableState<String?>,
    savedState: MutableState<Saved?>, saveErrorState: MutableState<String?>
): List<VoiceFlow.Step> {
                    // Set the displayed amount/type, then run the same doSave() the button uses;
                    // a real failure is surfaced the same way the UI does it.
                    amountState.value = step.amount.toString()
                    typeState.value = step.type
                    if (needsOtp(otpFeature, cardId, fromFace, step.type)) {
                        // PendingSave keeps the type, amount, note and paidNow, so the parked save
                        // carries everything the voice step collected.
                        otpForState.value = PendingSave(step.type, step.amount, step.note, "voice", paid = step.paidNow)
                        val t = pack.phrase("va_need_otp")
                        chatSay(chats, t); graph.speaker.speakAwait(t)
                        // The out-values are filled before the empty return, so the caller still
                        // learns that this turn ended as need_otp, along with the type and item
                        // names.
                        outcome.element = "need_otp"; outType.element = step.type
                        outNames.element = step.items.map { it.name }
                        return emptyList()
                    }
                    busyState.value = true
                    val s = doSave(fromFace, fromCard, graph, key,
                        cardId, pack, customer, photoState,
                        notesOn, savedTypeState, amountState,
                        savedState, busyState, step.type,
                        step.amount, step.note, "voice", null, false)
                    // Self-training: a save the helper's voice confirmed -> one labeled sample.
                    if (s.error == null) graph.voiceTraining.submit(flow.learningSample(), Languages.byCode(graph.prefs.voiceLang).code, step.type)
                    // The error checked here belongs to the main save, so a failed sale gets
                    // neither a training sample nor an automatic JAMA.
                    if (s.error == null) {
                        // Sale flow: the customer said they paid part right now -> auto "আজ X জমা"
                        // (JAMA), exactly as if the helper typed it.
                        if (step.paidNow > 0) {
                            // The second save uses an empty note. For example, a 500 sale with
                            // paidNow 200 writes the 500 sale first and then a 200 JAMA.
                            val j = doSave(fromFace, fromCard, graph, key,
                                cardId, pack, customer, photoState,
                                notesOn, savedTypeState, amountState,
                                savedState, busyState, "JAMA",
                                step.paidNow, "", "voice", null, false)
                            // The outcome is saved even if the JAMA then fails, because the main
                            // entry is already written.
                            outcome.element = "saved"; outType.element = step.type; outNames.element = step.items.map { it.name }
                            // On JAMA success the flow gets the balance after the JAMA plus
                            // paidNow. On failure the error is shown and spoken, and the flow
                            // continues with the sale-only balance and no paidNow.
                            return if (j.error == null) flow.onSaved(step.type, step.amount, j.newBalance, step.paidNow)
                                   else { saveErrorState.value = j.error
                                          val t = pack.phrase("va_save_failed"); chatSay(chats, t)
                                          graph.speaker.speakAwait(t)
                                          flow.onSaved(step.type, step.amount, s.newBalance) }
                        }
                        outcome.element = "saved"; outType.element = step.type; outNames.element = step.items.map { it.name }
                        return flow.onSaved(step.type, step.amount, s.newBalance)
                    } else {
                        // In this branch the out-values are left unset, and the empty list stops
                        // further voice steps.
                        saveErrorState.value = s.error
                        val t = pack.phrase("va_save_failed"); chatSay(chats, t)
                        graph.speaker.speakAwait(t)
                        return emptyList()
                    }
}

/*
 * Speaks a reply only after stopping the listener, returning whatever Boolean the speaker reports
 * for that utterance.
 */

/**
 * Cancels any in-flight listener session first, then speaks [text] and waits
 * for the speaker to finish.
 */
private suspend fun speakAndStop(listener: Listener, graph: Graph, text: String): Boolean {
    listener.cancel()
    return graph.speaker.speakAwait(text)
}

/*
 * Runs one timed voice listen and keeps the listening flag true only for as long as it runs.
 */

// Flips the orb to listening, asks the test hook (if any) and otherwise the recorder, then flips back.
private suspend fun listenForResult(
    listener: Listener,
    voiceLocale: String,
    vaListening: MutableState<Boolean>,
    ms: Long
): ListenResult? {
    vaListening.value = true
    // The finally clears the flag even on an exception or cancellation, and a hook that returns
    // null also falls through to the listener.
    return try { VoiceTestHooks.listen?.invoke(ms) ?: listener.listenResult(voiceLocale, ms) } finally { vaListening.value = false }
}

/*
 * Plays the cue that comes before a voice capture. When both voice and the beep cue are on, it
 * posts and speaks a prompt for the chosen language, then beeps; otherwise it only pauses briefly.
 */

private suspend fun playVoiceCue(
    graph: Graph,
    activeCtl: Array<VoiceController?>,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    chatSay: (SnapshotStateList<VoiceController.Chat>, String) -> Unit
) {
    if (graph.prefs.voiceOn && graph.prefs.beepCueOn) {
        val cue = Announce.afterBeep(Languages.byCode(graph.prefs.voiceLang).code)
        chatSay(transcript, cue)
        // Only the controller in slot 0 records the cue, and its prompt list stays at eight or
        // fewer because the oldest entry is dropped first.
        activeCtl[0]?.let { ctl ->
            ctl.prompts?.let { p ->
                if (p.size >= 8) p.removeFirst(); p.add(cue)
            }
        }
        graph.speaker.speakAwait(cue)
        delay(220)
        Beep.play()
        delay(720)
    } else {
        delay(400)
    }
}

/*
 * Supplies a suspending action that does nothing and returns immediately.
 */

private suspend fun noOpVoiceAction() {}

/*
 * Resolves a lookup step against the repository and feeds the outcome back into the voice flow.
 */

/**
 * Performs a read-only lookup and maps the typed result (null on failure)
 * back into the flow's next steps.
 */
private suspend fun voiceLookupStep(
    flow: VoiceFlow, graph: Graph, key: String, st: VoiceFlow.Step.Lookup
): List<VoiceFlow.Step> {
    val info = runCatching {
        // Only the "history" kind passes st.arg; any other kind asks for info by key alone, and
        // any throw yields null.
        if (st.kind == "history") graph.repo.voiceHistory(key, st.arg)
        else graph.repo.voiceInfo(key)
    }.getOrNull()
    return flow.onLookup(st.kind, st.arg, info)
}

/*
 * Ends a customer switch as abandoned: it marks the shared outcome, then shows and speaks the
 * locked-room message.
 */

private suspend fun abandonVoiceSwitch(
    st: VoiceFlow.Step.SwitchCustomer,
    outcome: Ref.ObjectRef<String>,
    roomLocked: String,
    graph: Graph,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    chatSay: (SnapshotStateList<VoiceController.Chat>, String) -> Unit
) {
    // Written through the Ref so the caller sees the result after this returns.
    outcome.element = "abandoned"
    chatSay(transcript, roomLocked)
    graph.speaker.speakAwait(roomLocked)
}

/*
 * Turns heard utterances into flow steps by handing all the work to the supplied understandWithAi
 * function.
 */

/**
 * Passes the arguments through unchanged and in the same order, so the result is whatever
 * understandWithAi returns, including any exception it throws.
 */
private suspend fun understandHeard(
    flow: VoiceFlow,
    known: CustomerEntity?,
    graph: Graph,
    transcript: androidx.compose.runtime.snapshots.SnapshotStateList<VoiceController.Chat>,
    heard: List<VoiceFlow.Heard>,
    understandWithAi: suspend (
        VoiceFlow, CustomerEntity?, Graph, SnapshotStateList<VoiceController.Chat>, List<VoiceFlow.Heard>
    ) -> List<VoiceFlow.Step>
): List<VoiceFlow.Step> = understandWithAi(flow, known, graph, transcript, heard)

// Posts the ConversationIn through the app's API client.
private suspend fun postVoiceConversation(api: Api, body: ConversationIn): Ok = api.voiceConversation(body)
