/*
 * Registers a new customer and then shows that customer's printable QR card. NewCustomerScreen
 * keeps every form value in remembered state. That state can be filled by typing, by a card tap
 * picked up from g.cards.events, or by a voice loop that plays steps from a queue fed by
 * VoiceFlow. Saving creates the customer, then enrolls a scanned face under it and passes the
 * new key on. CardQrScreen watches the customer row and then its cards, and draws the first
 * usable card with printableCard, which places a qrBitmap on a fixed 900×1200 canvas for sharing
 * or printing.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.face.FaceCapture
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.SkScaffold
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.bringIntoViewOnFocus
import tech.jaldaza.smartkhata.ui.rememberPhotoPicker

/**
 * A non-null uid fills cardUid in advance, selects the card chip and shows the link banner. The
 * voice assistant runs only when voice is true and uid is non-null. Hand-entered saves report
 * through onCreated, while voice-created customers report through onCreatedByVoice.
 */
@Composable
fun NewCustomerScreen(
    g: Graph,
    uid: String?,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    /** Runs the voice assistant for the handed card [uid]. */
    voice: Boolean = false,
    /**
     * Called instead of [onCreated] when the voice assistant created the
     * customer.
     */
    onCreatedByVoice: (String) -> Unit = onCreated,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val mobile = remember { mutableStateOf("") }
    val limit = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<java.io.File?>(null) }
    // Starts as the handed uid and can later be set by a card tap. This value, not uid, is what
    // the manual save links.
    val cardUid = remember { mutableStateOf(uid) }
    // Stays null until FaceCapture reports vectors. A non-null value counts as an identity, the
    // same as a card.
    val faceVec = remember { mutableStateOf<List<FloatArray>?>(null) }
    // Holds "rfid", "face" or "". Empty means no chip is selected, which also hides the tap and
    // face prompts.
    val idPick = remember { mutableStateOf(if (uid != null) "rfid" else "") }
    // Turning this true starts the card-event collector below, and turning it false cancels that
    // collector.
    val waitingCard = remember { mutableStateOf(false) }
    // Disables the save button while a creation is running.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Voice assistant — what the mic heard, shown while it listens.
    val vaHeard = remember { mutableStateOf("") }
    val vaOn = remember { mutableStateOf(false) }
    // Read once, when the screen is composed, for the voice flow only. The form reads the live
    // features map further down, so the two can differ if features change later.
    val needEmailNow = g.prefs.feature("manual_entry_otp")
    // Language used to localize ApiException messages. It falls back to "hi" when none is stored,
    // and is separate from the voice language.
    val lang = g.prefs.language ?: "hi"
    // Deletes the previously picked photo file before keeping the new one, so only the latest pick
    // stays on disk.
    val pickPhoto = rememberPhotoPicker { f -> photo.value?.delete(); photo.value = f }

    // While waiting for a card, the next card tap supplies its uid.
    LaunchedEffect(waitingCard.value) {
        // An unknown card fills cardUid and ends the wait; a card that is already in use, or a
        // failed lookup, shows an error. Setting waitingCard to false restarts this effect with a
        // false key, which cancels the collection.
        if (waitingCard.value) g.cards.events.collect(CardInputCollector(this, ctx, g, cardUid, waitingCard, idPick, error))
    }

    // Voice assistant for an unknown card: asks for the new customer's
    // details and creates the customer hands-free.
    if (voice && uid != null) LaunchedEffect(uid) {
        // The mic permission is checked here without requesting it. If it is missing, or speech
        // recognition is unavailable, the "unknown_card" phrase is spoken once and the effect
        // returns, leaving the form for manual entry.
        val micOk = androidx.core.content.ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.RECORD_AUDIO,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val listener = tech.jaldaza.smartkhata.voice.Listener(ctx.applicationContext)
        if (!tech.jaldaza.smartkhata.core.VoiceTestHooks.active && (!micOk || !listener.available)) {
            tech.jaldaza.smartkhata.lang.Languages.byCode(g.prefs.voiceLang).let {
                g.speaker.speak(g.speaker.pack(it.code).phrase("unknown_card"))
            }
            return@LaunchedEffect
        }
        // Phrases and speech locale come from voiceLang, not from the UI language in lang.
        val code = tech.jaldaza.smartkhata.lang.Languages.byCode(g.prefs.voiceLang)
        val phrases = g.speaker.pack(code.code)
        val flow = tech.jaldaza.smartkhata.core.VoiceFlow(needEmail = needEmailNow, lang = code.code)
        // Steps run in order from this queue. Listen, CreateCustomer and the ending steps clear
        // what remains, so the flow's reply to each answer decides what comes next.
        val queue = kotlin.collections.ArrayDeque(flow.startUnknownCard())
        vaOn.value = true
        // Set only after a successful creation. The callback fires after the loop, so it runs only
        // after the confirmation phrase has been spoken.
        var created: String? = null
        try {
            while (queue.isNotEmpty()) {
                val st = queue.removeFirst()
                when (st) {
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.Say ->
                        g.speaker.speakAwait(phrases.phrase(st.key, *st.args.toList().toTypedArray()))
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.Listen -> {
                        // An empty result counts as silence and goes to onSilence. Otherwise the
                        // first candidate is shown in the strip and the whole list goes to
                        // onHeard.
                        val heard = (tech.jaldaza.smartkhata.core.VoiceTestHooks.listen?.invoke(st.silenceMs)
                            ?: listener.listenResult(code.speechLocale, st.silenceMs)).alts
                        if (heard.isNotEmpty()) vaHeard.value = heard.first().text
                        queue.clear()
                        queue.addAll(if (heard.isEmpty()) flow.onSilence() else flow.onHeard(heard))
                        // Reflect gathered values onto the live fields.
                        flow.newName?.let { name.value = it }
                        flow.newMobile?.let { mobile.value = it }
                    }
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.CreateCustomer -> {
                        // Creates with limit 0, the handed uid as the card, the current photo and
                        // an empty email.
                        queue.clear()
                        name.value = st.name
                        mobile.value = st.mobile.orEmpty()
                        busy.value = true
                        // An ApiException shows its localized message, and any other exception is
                        // logged through CrashLog. Both give null, which queues onCreateFailed so
                        // the conversation carries on.
                        val newKey = try {
                            g.repo.createCustomer(st.name, st.mobile.orEmpty(), 0, uid, photo.value, "")
                        } catch (e: tech.jaldaza.smartkhata.net.ApiException) { error.value = e.message(lang); null }
                        catch (e: Exception) { tech.jaldaza.smartkhata.core.CrashLog.log(ctx, "voice create customer", e); null }
                        busy.value = false
                        if (newKey == null) queue.addAll(flow.onCreateFailed())
                        else {
                            g.speaker.speakAwait(phrases.phrase("va_customer_created", "name" to st.name))
                            created = newKey
                            // Leaves the loop at once. Whatever is still queued is dropped, and
                            // the finally block then cleans up.
                            break
                        }
                    }
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.OpenForm -> {
                        // Copies the gathered values and ends the voice loop, leaving the user to
                        // finish and save by hand.
                        name.value = st.name; mobile.value = st.mobile.orEmpty()
                        queue.clear()
                    }
                    // Clearing the queue ends the while loop.
                    tech.jaldaza.smartkhata.core.VoiceFlow.Step.End -> queue.clear()
                    // Steps of other flows; nothing to do on this screen.
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.Lookup,
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.Save,
                    is tech.jaldaza.smartkhata.core.VoiceFlow.Step.SwitchCustomer -> queue.clear()
                }
            }
            created?.let { onCreatedByVoice(it) }
        } finally {
            // Runs on normal exit and also when the effect is cancelled, for example when the
            // screen leaves composition. This hides the strip and releases the listener.
            vaOn.value = false
            listener.destroy()
        }
    }

    SkScaffold(stringResource(R.string.new_customer), onBack) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Shows the handed uid, not cardUid, so it appears only when the screen opened with a
            // card.
            if (uid != null) Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Contactless, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.card_will_link, uid), style = MaterialTheme.typography.bodyLarge)
                }
            }
            // Voice assistant strip — what the mic heard.
            if (vaOn.value || vaHeard.value.isNotEmpty()) Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.18f),
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Mic, null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (vaHeard.value.isEmpty()) stringResource(R.string.va_listening)
                        else "“${vaHeard.value}”",
                        Modifier.weight(1f),
                    )
                }
            }
            Box(Modifier.align(Alignment.CenterHorizontally)) {
                Surface(
                    onClick = pickPhoto,
                    modifier = Modifier.size(120.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // Shows the picked file cropped into the circle. Tapping the circle opens the
                    // picker again.
                    if (photo.value != null) AsyncImage(photo.value, null, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    else Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.AddAPhoto, stringResource(R.string.add_photo), Modifier.size(48.dp)) }
                }
            }
            Text(
                stringResource(R.string.photo_optional),
                Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // bringIntoViewOnFocus on every field: when the keyboard opens,
            // the form scrolls so the focused field stays visible.
            OutlinedTextField(name.value, { name.value = it.take(160) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(), singleLine = true, label = { Text(stringResource(R.string.name)) }, leadingIcon = { Icon(Icons.Filled.Person, null) }, textStyle = MaterialTheme.typography.titleLarge)
            // Phone keypad; digits only, at most 10.
            OutlinedTextField(mobile.value, { mobile.value = it.filter { c -> c.isDigit() }.take(10) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), label = { Text(stringResource(R.string.mobile)) }, leadingIcon = { Icon(Icons.Filled.Phone, null) }, textStyle = MaterialTheme.typography.titleLarge)
            // Live feature flags. Changing them recomposes the form, showing or hiding the email
            // field and switching between its required and optional labels.
            val features by g.prefs.features.collectAsState()
            val needEmail = features["manual_entry_otp"] == true
            // Email is optional, but must be well-formed when given. When the
            // plan makes it required (manual_entry_otp) the form blocks a
            // creation without one.
            val email = remember { mutableStateOf("") }
            // The email field appears only when at least one of the three features is on.
            // Otherwise email stays empty and an empty string is saved.
            if (needEmail || features["txn_receipt"] == true || features["monthly_statement"] == true)
                OutlinedTextField(email.value, { email.value = it.trim().take(200) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    label = {
                    Text(stringResource(if (needEmail) R.string.customer_email_required else R.string.customer_email_optional))
                }, leadingIcon = { Icon(Icons.Filled.Email, null) }, textStyle = MaterialTheme.typography.titleLarge)
            // Resolved during composition because stringResource is composable and cannot be
            // called inside onClick.
            val emailInvalid = stringResource(R.string.email_invalid)
            // Keeps digits only, at most 7: whole rupees, as balances are.
            OutlinedTextField(limit.value, { limit.value = it.filter(Char::isDigit).take(7) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { Text(stringResource(R.string.limit)) },
                leadingIcon = { Icon(Icons.Filled.AccountBalanceWallet, null) },
                textStyle = MaterialTheme.typography.titleLarge)
            ErrorText(error.value)
            // Required IDs: a card, a face, or both — one is enough to save.
            Text(stringResource(R.string.id_required), style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The card chip waits for a tap only when no card is held yet, and it discards any
                // scanned face. The face chip stops waiting but keeps a held card.
                FilterChip(idPick.value == "rfid", { idPick.value = "rfid"; waitingCard.value = cardUid.value == null; faceVec.value = null }, { Text(stringResource(R.string.id_tap_a_card)) })
                FilterChip(idPick.value == "face", { idPick.value = "face"; waitingCard.value = false }, { Text(stringResource(R.string.id_scan_face_btn)) })
            }
            if (cardUid.value != null) Text(stringResource(R.string.id_have_card), color = Sk.jama, fontWeight = FontWeight.Bold)
            if (faceVec.value != null) Text(stringResource(R.string.id_have_face), color = Sk.jama, fontWeight = FontWeight.Bold)
            // Prompt shown while the card chip is selected and no tap has arrived yet.
            if (idPick.value == "rfid" && cardUid.value == null) Text(stringResource(R.string.id_tap))
            // FaceCapture stays composed only until it returns vectors. After that the block
            // disappears and the "have face" line shows instead.
            if (idPick.value == "face" && faceVec.value == null) {
                Text(stringResource(R.string.id_face_hold))
                FaceCapture { faceVec.value = it }
            }
            val offlineMsg = stringResource(R.string.error_offline)
            val badMobile = stringResource(R.string.mobile_invalid)
            val needId = stringResource(R.string.id_need)
            // The button is disabled while busy, while the name is blank, or until a card or a
            // face is held.
            BigButton(stringResource(R.string.save_customer), Icons.Filled.PersonAdd, Sk.jama, onClick = {
                when {
                    // Checks run in order and the first failure only sets the error. Email is
                    // checked when it is required or when something was typed. A missing email
                    // fails the required case.
                    cardUid.value == null && faceVec.value == null -> error.value = needId
                    // Mobile is optional. If given, it must be 10 digits and start with 6, 7, 8 or
                    // 9. For example "9876543210" passes, while "5876543210" fails because '5' is
                    // not in "6789".
                    mobile.value.isNotEmpty() && (mobile.value.length != 10 || "6789".indexOf(mobile.value[0]) < 0) -> error.value = badMobile
                    (needEmail || email.value.isNotEmpty()) && !android.util.Patterns.EMAIL_ADDRESS.matcher(email.value).matches() -> error.value = emailInvalid
                    else -> { busy.value = true; error.value = null; scope.launch {
                        saveNewCustomer(ctx, g, onCreated, lang, offlineMsg, faceVec, error, busy, name, mobile, limit, cardUid, photo, email)
                    } }
                }
            }, enabled = !busy.value && name.value.isNotBlank() && (cardUid.value != null || faceVec.value != null), modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Shows, shares and prints a customer's QR card. The card row arrives via
 *  sync, so this waits for it; a pull is nudged meanwhile. */
@Composable
fun CardQrScreen(g: Graph, key: String, onBack: () -> Unit) {
    // Holds the context needed for the cache directory, the FileProvider, the share intent and
    // printing.
    val ctx = LocalContext.current
    // Stays null until the customer row for key is emitted. Until then the name is shown as empty.
    val cust by g.db.customers().observe(key)
        .collectAsState(null)
    // The cards query waits for this id. Before it arrives an empty list stands in, so the spinner
    // shows.
    val serverId = cust?.serverId
    val cards by (if (serverId != null) g.db.cards().forCustomer(serverId) else kotlinx.coroutines.flow.flowOf(
        emptyList()
    ))
        .collectAsState(emptyList())
    // Only an active card that has a QR payload counts. Any other card leaves the screen waiting.
    val card = cards.firstOrNull { it.status == "active" && it.qrPayload != null }
    // Nudge a pull when the card has not landed yet.
    LaunchedEffect(serverId) {
        // Keyed only on serverId, so it runs once when the id appears. Failures of finishExtras or
        // pullAll are swallowed by runCatching, and the spinner stays until the card flows in.
        if (serverId != null && card == null) runCatching {
            g.repo.finishExtras(); g.sync.pullAll()
        }
    }
    SkScaffold(stringResource(R.string.customer_card), onBack) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(56.dp), tint = Sk.jama)
            val who = cust?.name.orEmpty()
            Text(who, style = MaterialTheme.typography.headlineMedium)
            if (card == null) {
                CircularProgressIndicator()
                Text(
                    stringResource(R.string.qr_waiting_sync),
                    textAlign = TextAlign.Center
                )
            } else {
                // Non-null because the filter above kept only cards that have a payload.
                val payload = card.qrPayload!!
                // The bitmap is rebuilt only when the payload changes. The same bitmap is shown,
                // shared and printed.
                val bmp = remember(payload) { printableCard(g.prefs.shopName, who, payload) }
                Image(
                    bmp.asImageBitmap(),
                    null,
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = 420.dp)
                        .aspectRatio(0.75f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                )
                // Shown only when the card row carries an RFID uid.
                if (card.uid != null) Text(
                    stringResource(R.string.rfid_linked, card.uid!!),
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Share writes the bitmap as a full-quality PNG to cache/share/card.png,
                    // replacing the previous file. It then sends a content URI from the
                    // "<package>.files" FileProvider with a read grant, so the chosen app can open
                    // the file.
                    BigButton(
                        stringResource(R.string.share),
                        Icons.Filled.Share,
                        MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val dir = java.io.File(ctx.cacheDir, "share")
                                .also { it.mkdirs() }
                            val f = java.io.File(dir, "card.png")
                            java.io.FileOutputStream(f).use {
                                bmp.compress(
                                    android.graphics.Bitmap.CompressFormat.PNG,
                                    100,
                                    it
                                )
                            }
                            val uri = androidx.core.content.FileProvider.getUriForFile(
                                ctx, "${ctx.packageName}.files", f
                            )
                            ctx.startActivity(
                                android.content.Intent.createChooser(
                                    android.content.Intent(android.content.Intent.ACTION_SEND)
                                        .setType("image/png")
                                        .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    null
                                )
                            )
                        },
                    )
                    // PrintHelper with SCALE_MODE_FIT scales the whole card to fit the page. The
                    // print job is titled "SmartKhata card".
                    BigButton(
                        stringResource(R.string.print),
                        Icons.Filled.Print,
                        MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            androidx.print.PrintHelper(ctx)
                                .apply { scaleMode = androidx.print.PrintHelper.SCALE_MODE_FIT }
                                .printBitmap("SmartKhata card", bmp)
                        },
                    )
                }
            }
            // Done only calls onBack. It keeps no state and does not wait for the card.
            BigButton(
                stringResource(R.string.done),
                Icons.Filled.Home,
                Sk.submit,
                Modifier.fillMaxWidth(),
                onClick = onBack,
            )
        }
    }
}

/** Printable card: shop name, customer name, QR and a SmartKhata footer. */
fun printableCard(shop: String, customer: String, payload: String, ): Bitmap {
    // The canvas is 900 px wide and 1200 px tall, a 0.75 ratio that matches the aspectRatio used
    // on screen.
    val w = 900;
    val h = 1200
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    c.drawColor(android.graphics.Color.WHITE)
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        .apply { color = android.graphics.Color.BLACK;isFakeBoldText = true }
    // With centred alignment, the x value of w/2 = 450 is the midpoint of each text line. The y
    // values are baselines.
    p.textAlign = android.graphics.Paint.Align.CENTER
    p.textSize = 60f;c.drawText(shop, w / 2f, 110f, p)
    // The customer name is drawn smaller and not bold, on a baseline 90 px below the shop name.
    p.textSize = 54f;p.isFakeBoldText = false;c.drawText(customer, w / 2f, 200f, p)
    // A 760 px QR at x = 70 leaves 70 px on each side (70 + 760 + 70 = 900). It spans y 260 to
    // 1020, above the footer at 1120.
    c.drawBitmap(qrBitmap(payload, 760), 70f, 260f, null)
    p.textSize = 34f;c.drawText("SmartKhata", w / 2f, 1120f, p)
    return bmp
}

/** Renders [text] as a black-on-white QR code bitmap. */
fun qrBitmap(text: String, size: Int = 720): Bitmap {
    // A MARGIN hint of 2 keeps a two-module quiet zone inside the requested size. The resulting
    // matrix is drawn at size × size.
    val m = com.google.zxing.qrcode.QRCodeWriter().encode(
        text, com.google.zxing.BarcodeFormat.QR_CODE, size, size,
        mapOf(com.google.zxing.EncodeHintType.MARGIN to 2),
    )
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Copies the matrix one pixel at a time. A set module becomes black and the rest white, so
    // size 760 means 577,600 setPixel calls.
    for (x in 0 until size) for (y in 0 until size)
        bmp.setPixel(x, y, if (m.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    return bmp
}
