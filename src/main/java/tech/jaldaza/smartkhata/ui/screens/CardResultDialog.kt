/*
 * Says why a tapped card opened no customer: offline, another shop's card, blocked, or a card no
 * customer has. For an unknown card the owner is offered a new customer with it; staff are told
 * to ask the owner. Found never comes here (the card handler opens the entry instead).
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.data.CardResult

@Composable
fun CardResultDialog(g: Graph, result: CardResult, onDismiss: () -> Unit, onRegister: (String) -> Unit) {
    val uid = (result as? CardResult.Unknown)?.uid
    val register = uid != null && g.prefs.isOwner
    val text = when (result) {
        is CardResult.Unknown -> if (g.prefs.isOwner) R.string.unknown_card_ask else R.string.unknown_card_staff
        CardResult.WrongShop -> R.string.card_other_shop
        CardResult.Blocked -> R.string.card_blocked
        else -> R.string.card_offline
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = if (result is CardResult.Unknown) { { Text(stringResource(R.string.unknown_card_title)) } } else null,
        text = { Text(stringResource(text)) },
        confirmButton = {
            if (register) TextButton({ onRegister(uid!!) }) { Text(stringResource(R.string.new_customer)) }
            else TextButton(onDismiss) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = if (register) { { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } } } else null,
    )
}
