/*
 * The owner PIN prompt, checked against Prefs.checkPin. With dismissible (the default) it is a
 * dialog over the screen, which stays still and dimmed behind it, and can be cancelled; without
 * it the prompt covers the whole screen as the app lock and cannot be left.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R

/**
 * Calls onUnlocked as soon as a full PIN passes g.prefs.checkPin. A wrong PIN empties the dots and
 * shows pin_wrong, and the user can type again. onDismiss is reached from Cancel, back press or an
 * outside tap in the dismissible form only.
 */
@Composable
fun PinGate(g: Graph, onDismiss: () -> Unit, onUnlocked: () -> Unit, dismissible: Boolean = true) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val wrong = stringResource(R.string.pin_wrong)
    // One composable lambda used by both dialog forms, so they share the same pin and error state
    // and the same keypad.
    val keypad = @Composable {
        // The dismissible form asks for the owner PIN. The lock form shows the room-lock title and
        // body instead.
        PinPad(
            stringResource(if (dismissible) R.string.unlock_owner else R.string.room_lock_title),
            stringResource(if (dismissible) R.string.owner_pin else R.string.room_lock_body), pin, error,
        ) { p ->
            pin = p
            // Typing after a wrong attempt removes the pin_wrong message.
            if (p.isNotEmpty()) error = null
            if (p.length == PIN_LENGTH) {
                // Emptied before the check, so a wrong PIN leaves no digits to backspace through
                // and a right one leaves none behind.
                pin = ""
                if (g.prefs.checkPin(p)) onUnlocked() else error = wrong
            }
        }
    }
    // Default dialog properties, so back press and outside taps call onDismiss.
    if (dismissible) Dialog(onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                keypad()
                TextButton(onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        }
    } else Dialog(onDismiss, DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        // The lock form turns off back press and outside taps and drops the platform width, so the
        // background surface fills the screen. A correct PIN reaching onUnlocked is the only way
        // on.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(contentAlignment = Alignment.Center) { keypad() }
        }
    }
}
