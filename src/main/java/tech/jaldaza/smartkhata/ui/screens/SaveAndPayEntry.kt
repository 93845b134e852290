/*
 * Records a pending entry and any accompanying payment as two sequential doSave calls that share
 * the same screen state holders. The main entry carries the pending type, note and token. The
 * payment entry is always typed JAMA, with an empty note and no token. Either failure is reported
 * through saveError.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import java.io.File
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.Saved
import tech.jaldaza.smartkhata.voice.VoicePack

// Saves the pending entry and, if a payment was given with it, a second
// "JAMA" entry for the paid amount.
internal class SaveAndPayEntry(
    private val pending: PendingSave,
    private val token: String,
    private val fromFace: Boolean,
    private val fromCard: Boolean,
    private val g: Graph,
    private val key: String,
    private val cardId: String,
    private val pack: VoicePack,
    private val customer: CustomerEntity,
    private val photo: MutableState<File?>,
    private val notesOn: Boolean,
    private val savedType: MutableState<String?>,
    private val amount: MutableState<String>,
    private val saved: MutableState<Saved?>,
    private val busy: MutableState<Boolean>,
    private val saveError: MutableState<String?>,
) {
    suspend operator fun invoke() {
                                val main = doSave(fromFace, fromCard, g, key, cardId, pack, customer, photo, notesOn, savedType,
                                    amount, saved, busy, pending.type, pending.amount, pending.note, pending.mode, token)
                                // Returning here means a failed main entry never produces a
                                // payment entry.
                                if (main.error != null) { saveError.value = main.error; return }
                                // Only a positive paid amount triggers the second save; zero skips
                                // it.
                                if (pending.paid > 0) {
                                    val payment = doSave(fromFace, fromCard, g, key, cardId, pack, customer, photo, notesOn, savedType,
                                        amount, saved, busy, "JAMA", pending.paid, "", pending.mode, null)
                                    // The first save has already completed here, so only this
                                    // error is reported.
                                    if (payment.error != null) saveError.value = payment.error
                                }
                            }
}
