/*
 * Called once per tap with the shared nav controller and two UI states. It reads only the current
 * route and the preferences, writes cardMessage for the UI to display, and hands pinFor on to
 * ownerOpen.
 */
package tech.jaldaza.smartkhata.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import java.util.concurrent.CancellationException
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.core.CrashLog
import tech.jaldaza.smartkhata.data.CardResult

/**
 * Resolves a card tap and either opens the matching entry screen, offers the
 * owner to register an unknown card, or shows the result as a message.
 */
suspend fun handleCardInput(
    input: CardInput,
    nav: NavHostController,
    g: Graph,
    ctxRoot: Context,
    pinFor: MutableState<String?>,
    cardMessage: MutableState<CardResult?>,
) {
    // Only act on the Home, Entry or Scan destinations; taps on any other
    // screen are ignored.
    val r = nav.currentBackStackEntry?.destination?.route
    if (r != Routes.HOME && r != Routes.ENTRY && r != Routes.SCAN) return
        val res = try {
            g.repo.resolve(input)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope still stops. Any other resolve failure
            // is logged and the tap is dropped with no message.
            if (e is CancellationException) throw e
            CrashLog.log(ctxRoot, "card resolve", e)
            return
        }
        when (res) {
            is CardResult.Found -> {
                // No message for the registered path. A navigation failure
                // (e.g. stale customer key) is swallowed so it can't crash
                // the AppRoot composition.
                runCatching {
                    // A found card with no card id still gets a non-empty card argument.
                    // popUpTo(HOME) clears everything above Home first, so back returns to Home
                    // rather than to an earlier entry screen.
                    nav.navigate(Routes.entry(res.customerKey, card = res.cardId ?: "pending", voice = true)) { popUpTo(Routes.HOME) }
                }
            }
            is CardResult.Unknown -> {
                // Registration opens only when the voice_assistant feature and both voice
                // preferences are on, the user is the owner, and the tap carried a uid. Otherwise
                // the Unknown result becomes the message.
                val voiceOn = g.prefs.feature("voice_assistant") && g.prefs.voiceAssistantOn && g.prefs.voiceOn
                if (voiceOn && g.prefs.isOwner && res.uid != null) ownerOpen(g, nav, pinFor, Routes.new(res.uid, voice = true))
                else cardMessage.value = res
            }
            else -> cardMessage.value = res
        }
}
