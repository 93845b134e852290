/*
 * Sign-in, one step at a time: the mobile (and an email when the server asks for one) → the code,
 * with the choice of a new shop → a shop picker when the number belongs to several shops, or the
 * new shop's form → the first restore. The step after the code comes from LoginStep.afterOtp.
 * The server calls live in sendOtp, verifyCode, selectFlow, registerFlow and loginAfterLogin;
 * loginFinish is the completion they share. A session whose restore never finished (the app
 * stopped during it) opens straight on the restore step and replays it. Server errors show the
 * server's message in the app language; anything else shows the offline message.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.LoginStep
import tech.jaldaza.smartkhata.data.RESTORE_TIMEOUT_MS
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.AuthOut
import tech.jaldaza.smartkhata.net.OtpOut
import tech.jaldaza.smartkhata.net.ShopChoice
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.bringIntoViewOnFocus
import tech.jaldaza.smartkhata.ui.shopWindowInsets

/**
 * All login state lives in the remembered holders below. The step functions receive these holders
 * and write the next step, tokens, shop list or error into them, and this function redraws from
 * step.value.
 */
@Composable
fun LoginFlow(g: Graph, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept when the user goes back from the code step, so only the code has to be typed again.
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Only controls whether the email field shows. It is handed to sendOtp, which can set it.
    val needEmail = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Toggled by the new-shop chip on the code step and passed to verifyCode.
    val wantNew = remember { mutableStateOf(false) }
    // "mobile", "code", then a LoginStep value.
    val step = remember { mutableStateOf(if (g.prefs.loggedIn) LoginStep.RESTORE else "mobile") }
    // The server's reply to the code request. Its sentVia and destination pick the line shown on
    // the code step.
    val sentInfo = remember { mutableStateOf<OtpOut?>(null) }
    // Held for the later select or register call. loginFinish stores an empty string when the
    // server sends no token.
    val selToken = remember { mutableStateOf("") }
    val regToken = remember { mutableStateOf("") }
    val shops = remember { mutableStateOf(emptyList<ShopChoice>()) }
    val shopName = remember { mutableStateOf("") }
    val ownerName = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // True while an attempt runs. It blocks a second attempt and disables the action buttons.
    val busy = remember { mutableStateOf(false) }
    // The code of the language that Languages.byCode returns for the stored preference. It picks
    // the language of server error messages.
    val lang = Languages.byCode(g.prefs.language).code
    // These texts are resolved during composition so the coroutines started by attempt can use
    // them.
    val offline = stringResource(R.string.error_offline)
    val newShopFailed = stringResource(R.string.new_shop_failed)
    val timedOut = stringResource(R.string.restore_timeout)

    // One server step at a time; its failure becomes the error line.
    fun attempt(block: suspend () -> Unit) {
        // Drops a tap while a step is still running, so two steps started from this screen never
        // overlap.
        if (busy.value) return
        busy.value = true
        // Clears the previous failure so a stale message does not sit beside a new attempt.
        error.value = null
        scope.launch {
            try {
                block()
            } catch (e: ApiException) {
                error.value = e.message(lang)
            } catch (e: TimeoutCancellationException) {
                error.value = timedOut
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = offline
            } finally {
                // Runs on every outcome, cancellation included, so the buttons always re-enable.
                busy.value = false
            }
        }
    }
    // Runs loginAfterLogin through attempt under the restore timeout. It is used when the flow
    // opens on the restore step and by the Retry button.
    val restore = { attempt { withTimeout(RESTORE_TIMEOUT_MS) { g.loginAfterLogin(onDone) } } }
    // Keyed on Unit, so it runs once when the flow enters composition. A later switch to RESTORE
    // made by loginFinish does not trigger it.
    LaunchedEffect(Unit) { if (step.value == LoginStep.RESTORE) restore() }

    Scaffold(contentWindowInsets = shopWindowInsets()) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The mobile and code steps both fall to the login title.
            val title = when (step.value) {
                LoginStep.CHOOSE -> R.string.choose_shop
                LoginStep.REGISTER -> R.string.new_shop_title
                LoginStep.RESTORE -> R.string.restoring
                else -> R.string.login_title
            }
            Text(stringResource(title), style = MaterialTheme.typography.headlineMedium)
            when (step.value) {
                "code" -> {
                    val sent = sentInfo.value
                    // A null reply, or any channel other than sms or email, gets the generic line.
                    // Inside the two named branches sent cannot be null, since its sentVia
                    // matched.
                    Text(when (sent?.sentVia) {
                        "sms" -> stringResource(R.string.code_sent_sms, sent.destination)
                        "email" -> stringResource(R.string.code_sent_email, sent.destination)
                        else -> stringResource(R.string.code_sent_other)
                    })
                    // Keeps digits only, capped at eight: pasting "12-34 56" leaves "123456".
                    OutlinedTextField(code.value, { code.value = it.filter(Char::isDigit).take(8) },
                        Modifier.fillMaxWidth().bringIntoViewOnFocus(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        label = { Text(stringResource(R.string.enter_code)) }, textStyle = MaterialTheme.typography.titleLarge)
                    // Only a flag at this point. Its effect comes later, when the server's answer
                    // and this flag decide the next step.
                    FilterChip(wantNew.value, { wantNew.value = !wantNew.value }, {
                        Text(stringResource(if (wantNew.value) R.string.new_shop_on else R.string.new_shop_option))
                    }, leadingIcon = { Icon(Icons.Filled.AddBusiness, null) })
                    ErrorText(error.value)
                    BigButton(stringResource(R.string.verify), Icons.AutoMirrored.Filled.Login, MaterialTheme.colorScheme.primary,
                        Modifier.fillMaxWidth(), enabled = !busy.value && code.value.isNotEmpty()) {
                        // verifyCode gets every holder the next step may write: step, both tokens,
                        // the shop list and the error.
                        attempt { verifyCode(g, mobile, code, wantNew, onDone, newShopFailed, step, selToken, regToken, shops, error) }
                    }
                    // Goes back with the typed mobile kept. The code and any error are cleared, so
                    // the next code step starts empty.
                    TextButton({ step.value = "mobile"; code.value = ""; error.value = null }) {
                        Text(stringResource(R.string.change_number))
                    }
                }
                LoginStep.CHOOSE -> {
                    // One card per shop in the server's list. Each tap runs selectFlow with that
                    // shop and the held selection token, and every card is disabled while a step
                    // runs.
                    for (s in shops.value) Surface(
                        onClick = { attempt { g.selectFlow(s, selToken, onDone, newShopFailed, step, regToken, shops, error) } },
                        modifier = Modifier.fillMaxWidth(), enabled = !busy.value, shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(s.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                            // Any role other than "owner", including an unknown one, is labelled
                            // as staff.
                            Text(stringResource(if (s.role == "owner") R.string.role_owner else R.string.role_staff),
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    ErrorText(error.value)
                }
                LoginStep.REGISTER -> {
                    // Both names are cut at 120 characters as they are typed.
                    OutlinedTextField(shopName.value, { shopName.value = it.take(120) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                        singleLine = true, label = { Text(stringResource(R.string.shop_name)) }, textStyle = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(ownerName.value, { ownerName.value = it.take(120) }, Modifier.fillMaxWidth().bringIntoViewOnFocus(),
                        singleLine = true, label = { Text(stringResource(R.string.owner_name)) }, textStyle = MaterialTheme.typography.titleLarge)
                    ErrorText(error.value)
                    BigButton(stringResource(R.string.create_shop), Icons.Filled.AddBusiness, MaterialTheme.colorScheme.primary,
                        Modifier.fillMaxWidth(), enabled = !busy.value && shopName.value.isNotBlank()) {
                        attempt { g.registerFlow(lang, regToken, shopName, ownerName, onDone, newShopFailed, step, selToken, shops, error) }
                    }
                }
                LoginStep.RESTORE -> {
                    // Live counts from the sync engine, so this line updates as its progress
                    // changes.
                    val p by g.sync.progress.collectAsState()
                    // The spinner shows only while an attempt runs. After a failure, the counts
                    // stay on screen beside the error and a Retry button.
                    if (busy.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    Text(stringResource(R.string.restore_progress, p.customers, p.cards, p.transactions))
                    ErrorText(error.value)
                    // Retry appears only once an error is set, and it runs restore again.
                    if (error.value != null) BigButton(stringResource(R.string.retry), Icons.Filled.Refresh,
                        MaterialTheme.colorScheme.primary, Modifier.fillMaxWidth(), enabled = !busy.value) { restore() }
                }
                else -> {
                    // Digits only, at most ten: typing "98 765-43210" keeps "9876543210".
                    OutlinedTextField(mobile.value, { mobile.value = it.filter(Char::isDigit).take(10) },
                        Modifier.fillMaxWidth().bringIntoViewOnFocus(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        label = { Text(stringResource(R.string.mobile_number)) }, leadingIcon = { Icon(Icons.Filled.Phone, null) },
                        textStyle = MaterialTheme.typography.titleLarge)
                    // needEmail is set outside this composable, through the holder handed to
                    // sendOtp.
                    if (needEmail.value) {
                        Text(stringResource(R.string.email_needed_new))
                        // Trimmed on every edit, so a space cannot be typed at either end, and
                        // capped at 200 characters.
                        OutlinedTextField(email.value, { email.value = it.trim().take(200) },
                            Modifier.fillMaxWidth().bringIntoViewOnFocus(), singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            label = { Text(stringResource(R.string.email)) }, leadingIcon = { Icon(Icons.Filled.Email, null) },
                            textStyle = MaterialTheme.typography.titleLarge)
                    }
                    ErrorText(error.value)
                    BigButton(stringResource(R.string.send_code), Icons.AutoMirrored.Filled.Send, MaterialTheme.colorScheme.primary,
                        Modifier.fillMaxWidth(), enabled = !busy.value && mobile.value.isNotEmpty()) {
                        // sendOtp receives the holders it may update, step and needEmail among
                        // them.
                        attempt { sendOtp(g, mobile, email, sentInfo, step, needEmail) }
                    }
                }
            }
        }
    }
}

/**
 * Takes the server's answer to a verify, select or register call to the next step: restore the
 * session (then [onDone]), pick a shop, or register one. A new shop asked for but refused shows
 * [newShopFailed].
 */
internal suspend fun loginFinish(
    g: Graph, onDone: () -> Unit, newShopFailed: String, step: MutableState<String>,
    selToken: MutableState<String>, regToken: MutableState<String>, shops: MutableState<List<ShopChoice>>,
    error: MutableState<String?>, auth: AuthOut, wantNew: Boolean = false,
) {
    // Any result other than the three steps below sets the error and leaves step unchanged.
    when (LoginStep.afterOtp(auth.status, auth.registrationToken, wantNew)) {
        LoginStep.RESTORE -> {
            // Set before the restore starts, so the progress view shows while afterLogin runs.
            step.value = LoginStep.RESTORE
            // A timeout escapes as TimeoutCancellationException to attempt, which shows the
            // timeout text. Because step stays on RESTORE, Retry then appears.
            withTimeout(RESTORE_TIMEOUT_MS) { g.repo.afterLogin(auth) }
            // Reached only when afterLogin returned normally.
            onDone()
        }
        LoginStep.CHOOSE -> {
            shops.value = auth.shops
            // A missing selection token is stored as an empty string.
            selToken.value = auth.selectionToken.orEmpty()
            step.value = LoginStep.CHOOSE
        }
        LoginStep.REGISTER -> {
            // A missing registration token becomes an empty string.
            regToken.value = auth.registrationToken.orEmpty()
            step.value = LoginStep.REGISTER
        }
        else -> error.value = newShopFailed
    }
}
