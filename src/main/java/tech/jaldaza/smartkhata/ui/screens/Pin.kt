/*
 * The owner's PIN: PinSetupScreen asks for a new PIN twice and hands it on only when both entries
 * match; PinPad is the keypad with the entered digits shown as dots, shared with PinGate. A PIN
 * is PIN_LENGTH digits and each step moves on by itself once that many are typed.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.ui.ErrorText
import tech.jaldaza.smartkhata.ui.shopWindowInsets

/**
 * Number of digits in a PIN. It sets how many dots PinPad draws, the cap on digits typed there,
 * the length at which PinSetupScreen and PinGate act on an entry, and the length PinField in
 * Settings cuts input to.
 */
internal const val PIN_LENGTH = 4

/** Enter a new PIN, then confirm it; a differing confirmation starts over with pin_mismatch. */
@Composable
fun PinSetupScreen(onSet: (String) -> Unit) {
    // A null value means the screen is on its first pass, and it also picks the set title. A
    // non-null value holds the entry that the confirmation must equal and switches the title to
    // the confirm one.
    var first by remember { mutableStateOf<String?>(null) }   // the first entry, once made
    // The digits typed in the current pass. It is emptied after every complete entry, so each pass
    // starts with no dots filled.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Read here because stringResource works only during composition, not inside the onPin
    // callback where the message is set.
    val mismatch = stringResource(R.string.pin_mismatch)
    Scaffold(contentWindowInsets = shopWindowInsets()) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
            PinPad(
                stringResource(if (first == null) R.string.pin_set_title else R.string.pin_confirm_title),
                stringResource(R.string.pin_set_hint), pin, error,
            ) { p ->
                pin = p
                // Any non-empty entry hides an earlier mismatch message. Clearing to empty leaves
                // the message showing.
                if (p.isNotEmpty()) error = null
                if (p.length == PIN_LENGTH) {
                    // Snapshot taken before the branches, because the when below both reads first
                    // and writes it.
                    val f = first
                    // Reset before branching, so the confirm pass, the restart and the hand-off
                    // all show empty dots.
                    pin = ""
                    // Example: typing 1234 stores first = "1234". Typing 1234 again calls
                    // onSet("1234"). Typing 1235 instead drops first, so the next four digits
                    // count as a new first entry.
                    when {
                        f == null -> first = p
                        f == p -> onSet(p)
                        else -> { first = null; error = mismatch }
                    }
                }
            }
        }
    }
}

/** Title, hint, one dot per digit, the error line and a 3×4 keypad (clear, 0, backspace last). */
@Composable
internal fun PinPad(title: String, hint: String?, pin: String, error: String?, onPin: (String) -> Unit) {
    Column(
        Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        if (hint != null) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Dot i is filled when i is below the entered length. For pin "12", dots 0 and 1 are
            // filled and dots 2 and 3 are outlined.
            repeat(PIN_LENGTH) { i ->
                Box(Modifier.size(18.dp).clip(CircleShape).background(
                    if (i < pin.length) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline))
            }
        }
        ErrorText(error)
        // Read outside the key loop; it serves as the backspace icon's content description.
        val back = stringResource(R.string.key_backspace)
        // Each string is one row of keys in left-to-right order. 'C' and '<' are the clear and
        // backspace keys, and every other character is a digit.
        for (row in listOf("123", "456", "789", "C0<")) Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // PinPad keeps no PIN of its own; each key reports the whole new string through onPin
            // and the caller stores it. A digit past PIN_LENGTH is ignored. Backspace on an empty
            // PIN reports "" again, since dropLast(1) of an empty string is empty.
            for (k in row) Surface(
                onClick = {
                    when (k) {
                        'C' -> onPin("")
                        '<' -> onPin(pin.dropLast(1))
                        else -> if (pin.length < PIN_LENGTH) onPin(pin + k)
                    }
                },
                modifier = Modifier.size(76.dp), shape = CircleShape,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The same character picks the label: the clear text, the backspace icon, or
                    // the digit itself.
                    when (k) {
                        'C' -> Text(stringResource(R.string.key_clear), fontWeight = FontWeight.SemiBold)
                        '<' -> Icon(Icons.AutoMirrored.Filled.Backspace, back)
                        else -> Text(k.toString(), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
