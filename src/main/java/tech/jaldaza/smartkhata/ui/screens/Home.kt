/*
 * Builds the shop's home screen from live data: a banner with the shop name, a sync status line, a
 * language pill and an owner button, then today's Udhar and Jama totals, a pulsing tap-a-card
 * panel and two large action buttons. HomeScreen collects four flows from the Graph: day totals
 * from the database, the repo's pending count, the live socket state and the sync status. Any new
 * value from these redraws the screen. Navigation is left to the caller through three lambdas, and
 * TotalTile and TapArea are private pieces used only by HomeScreen. VoiceMissingBanner stands
 * apart and sends the user to install a voice, falling back to TTS settings.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.Money
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.sync.LiveSocket
import tech.jaldaza.smartkhata.sync.SyncEngine
import tech.jaldaza.smartkhata.ui.BigButton
import tech.jaldaza.smartkhata.ui.Sk
import tech.jaldaza.smartkhata.ui.StatusDot
import tech.jaldaza.smartkhata.ui.shopWindowInsets

/** Home — banner, giant Udhar/Jama totals, tap area, 2 big actions, sync dot. */
@Composable
fun HomeScreen(g: Graph, openOwner: () -> Unit, openFace: () -> Unit, openAdd: () -> Unit) {
    // The day boundary uses a fixed India zone, not the device zone, so "today" starts at midnight
    // IST whatever the phone's own time zone is.
    val zone = ZoneId.of("Asia/Kolkata")
    // Computed once and moved on at each midnight, since a counter phone may stay on Home overnight.
    val dayStart by produceState(LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()) {
        while (true) {
            delay(value + 24L * 3600 * 1000 - System.currentTimeMillis())
            value = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        }
    }
    // The query spans 24 hours from dayStart, since 24 * 3600 * 1000 = 86,400,000 ms. Totals stay
    // null until the first emission, and the tiles show 0 until then.
    val totals by g.db.entries().totals(dayStart, dayStart + 24L * 3600 * 1000).collectAsState(initial = null)
    // The count reads 0 until the repo's first emission, so the status line can show live or
    // offline for a moment before any pending count appears.
    val pending by g.repo.pendingCount.collectAsState(initial = 0)
    // collectAsState() without an initial value exists only for StateFlow, so live and sync always
    // hold a current value, with no null phase.
    val live by g.live.state.collectAsState()
    val sync by g.sync.status.collectAsState()

    val insets = shopWindowInsets()
    Scaffold(
        contentWindowInsets = insets,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // ---- Banner: shop name + sync dot, language pill, owner button
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(g.prefs.shopName, maxLines = 1, style = MaterialTheme.typography.titleLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Branch order decides the label. Syncing beats everything else, and live
                        // needs both a connected socket and zero pending. For example, connected
                        // with 3 pending shows the warn dot with the count of 3, and disconnected
                        // with 0 pending shows offline.
                        val (dot, label) = when {
                            sync == SyncEngine.Status.SYNCING -> Sk.warn to stringResource(R.string.sync_syncing)
                            live == LiveSocket.State.CONNECTED && pending == 0 ->
                                Sk.ok to stringResource(R.string.sync_live)
                            pending > 0 -> Sk.warn to stringResource(R.string.sync_pending, pending)
                            else -> Sk.offline to stringResource(R.string.sync_offline)
                        }
                        StatusDot(dot)
                        Spacer(Modifier.width(6.dp))
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Language pill: tap to cycle, speaks the new language's test line.
                var langNow by remember { mutableStateOf(g.prefs.voiceLang) }
                // The click cycles through Languages.all. indexOfFirst gives -1 for an unknown
                // code, so the next index is 0 and the pill starts at the first language. With 4
                // languages and the current one at index 3, (3 + 1) % 4 wraps to 0. Local state is
                // updated first so the pill redraws, then the choice is saved to prefs. Voice
                // setup and the test phrase run inside runCatching, so a voice failure is
                // swallowed and the new language still stays.
                Surface(
                    onClick = {
                        val all = Languages.all
                        val next = all[(all.indexOfFirst { it.code == langNow } + 1) % all.size]
                        langNow = next.code
                        g.prefs.voiceLanguage = next.code
                        runCatching {
                            g.configureVoice()
                            g.speaker.speak(g.speaker.pack(next.code).phrase("voice_test"))
                        }
                    },
                    modifier = Modifier.height(44.dp),
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                ) {
                    Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.RecordVoiceOver,
                            contentDescription = stringResource(R.string.voice_language),
                            modifier = Modifier.size(22.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(4.dp))
                        // langNow is seeded from prefs only once by remember, so this label
                        // follows taps on the pill and not changes to prefs made elsewhere while
                        // the screen is shown.
                        Text(
                            Languages.byCode(langNow).displayName,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The 56dp size gives the settings icon a larger touch target than the 30dp glyph
                // it draws.
                IconButton(onClick = openOwner, modifier = Modifier.size(56.dp)) {
                    Icon(Icons.Filled.Settings, stringResource(R.string.owner_settings),
                        Modifier.size(30.dp))
                }
            }

            Spacer(Modifier.height(10.dp))

            // ---- Today's totals: Udhar left · Jama right
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both tiles take weight 1f, so they split the row evenly whatever the amounts
                // are.
                TotalTile(
                    label = stringResource(R.string.today_udhar),
                    amount = totals?.udhar ?: 0L,
                    color = Sk.udhar,
                    icon = Icons.Filled.ArrowUpward,
                    modifier = Modifier.weight(1f),
                )
                TotalTile(
                    label = stringResource(R.string.today_jama),
                    amount = totals?.jama ?: 0L,
                    color = Sk.jama,
                    icon = Icons.Filled.ArrowDownward,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(12.dp))

            // TapArea has no click handler here. It only shows the prompt and the animation at a
            // fixed 156dp height.
            TapArea(Modifier.fillMaxWidth().height(156.dp))

            Spacer(Modifier.height(12.dp))

            // ---- The two big actions — face, then add
            BigButton(
                text = stringResource(R.string.face_scan),
                icon = Icons.Filled.Face,
                color = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier.fillMaxWidth(),
                height = 64.dp,
                onClick = openFace,
            )
            Spacer(Modifier.height(8.dp))
            BigButton(
                text = stringResource(R.string.add_customer),
                icon = Icons.Filled.PersonAdd,
                color = Sk.jama,
                modifier = Modifier.fillMaxWidth(),
                height = 64.dp,
                onClick = openAdd,
            )
        }
    }
}

/**
 * Draws one total as a tile tinted at 12% alpha of its colour, with the icon in a solid circle of
 * the full colour. The amount is shown through Money.format on a single line, so a long amount is
 * cut off rather than wrapped.
 */
@Composable
private fun TotalTile(
    label: String, amount: Long, color: Color,
    icon: androidx.compose.ui.graphics.vector.ImageVector, modifier: Modifier,
) {
    Surface(modifier, RoundedCornerShape(22.dp), color = color.copy(alpha = 0.12f)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(color),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(20.dp), tint = Color.White) }
                Spacer(Modifier.width(8.dp))
                Text(label, color = color, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            }
            Text(
                Money.format(amount),
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                color = color,
                maxLines = 1,
            )
        }
    }
}

/** The "tap a card" area with a pulsing contactless icon. */
@Composable
private fun TapArea(modifier: Modifier) {
    // The scale eases between 0.92 and 1.06 over 1100 ms each way. RepeatMode.Reverse plays it
    // back, so one full pulse takes 2200 ms.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        0.92f, 1.06f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "s",
    )
    Box(
        modifier
            .clip(RoundedCornerShape(32.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f),
                    )
                )
            )
            .border(3.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f), RoundedCornerShape(32.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // scale is applied before clip and only changes drawing, not layout, so the circle
            // grows and shrinks while its 72dp slot stays fixed and the text below never moves.
            Box(
                Modifier.size(72.dp).scale(pulse).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Contactless, null, Modifier.size(40.dp), tint = Color.White)
            }
            Spacer(Modifier.height(8.dp))
            // maxLines limits the title to one line and the hint to two, keeping the panel within
            // its fixed height on small screens.
            Text(stringResource(R.string.tap_card), textAlign = TextAlign.Center, maxLines = 1, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.tap_card_hint), textAlign = TextAlign.Center, maxLines = 2,
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Banner prompting to install a missing voice pack. */
@Composable
fun VoiceMissingBanner(g: Graph) {
    // The context is captured during composition because the click lambda runs outside it and
    // cannot read LocalContext.
    val ctx = LocalContext.current
    // A 18% warn tint marks the banner as a warning, matching the warn colour used for the icon
    // and button.
    Surface(shape = RoundedCornerShape(18.dp), color = Sk.warn.copy(alpha = 0.18f)) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null content description, so screen readers announce only the text
            // next to it.
            Icon(Icons.Filled.VolumeOff, null, Modifier.size(32.dp), tint = Sk.warn)
            Spacer(Modifier.width(10.dp))
            Text(
                stringResource(R.string.voice_missing),
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Black text on the warn container is set explicitly rather than taken from the theme
            // defaults.
            Button(
                onClick = {
                    // Fall back to the TTS settings if the install intent can't be launched.
                    runCatching { ctx.startActivity(g.speaker.installVoiceIntent()) }
                        .onFailure {
                            // This second attempt is wrapped in runCatching too, so if both
                            // intents fail the click does nothing and nothing is thrown out of the
                            // handler.
                            runCatching { ctx.startActivity(g.speaker.ttsSettingsIntent()) }
                        }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Sk.warn, contentColor = Color.Black,
                ),
            ) { Text(stringResource(R.string.install_voice), fontSize = 16.sp) }
        }
    }
}
