/*
 * Turns each card read into form state by resolving it through the repository. An unrecognized
 * card with a uid fills the card field, ends the wait, selects "rfid" as the id method and clears
 * the error. A card that already belongs to a customer, or any other result, sets a localized
 * error instead.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.R
import tech.jaldaza.smartkhata.core.CardInput
import tech.jaldaza.smartkhata.data.CardResult

internal class CardInputCollector(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val g: Graph,
    private val cardUid: MutableState<String?>,
    private val waitingCard: MutableState<Boolean>,
    private val idPick: MutableState<String>,
    private val error: MutableState<String?>,
) : FlowCollector<CardInput> {
    override suspend fun emit(value: CardInput) {
        // If resolve throws, the read is dropped and no state changes.
        val res = runCatching { g.repo.resolve(value) }.getOrNull() ?: return
        when (res) {
            is CardResult.Unknown -> if (res.uid != null) {
                // Only an Unknown that carries a uid gets here; one without a uid leaves
                // everything unchanged.
                cardUid.value = res.uid; waitingCard.value = false
                idPick.value = "rfid"; error.value = null
            }
            is CardResult.Found -> error.value = ctx.getString(R.string.id_card_used)
            else -> error.value = ctx.getString(R.string.error_offline)
        }
    }
}
