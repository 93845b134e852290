/*
 * Turns a voice-flow Save step into either an OTP request or a real ledger save, and reports what
 * happened through the Ref out-values and shared Compose states. When needsOtp holds, the pending
 * save is parked in otpForState and nothing is written. Otherwise doSave runs once for the step's
 * type. After a successful save with paidNow above zero, it runs a second time as a JAMA entry.
 * The follow-up steps come only from flow.onSaved, so the caller's loop keeps going only after the
 * main save succeeded.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.collections.emptyList
import kotlin.jvm.internal.Ref
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.core.VoiceController
import tech.jaldaza.smartkhata.core.VoiceFlow
import tech.jaldaza.smartkhata.data.CustomerEntity
import tech.jaldaza.smartkhata.data.Saved
import tech.jaldaza.smartkhata.lang.Languages
import tech.jaldaza.smartkhata.voice.VoicePack

// Handles a Save step coming back from the voice flow: asks for an OTP or saves it via doSave.
// Returns follow-up steps for the caller's loop to process; a side-effect-only step returns an empty list.
private suspend fun saveVoiceStep(
    step: VoiceFlow.Step.Save,
    pack: VoicePack, graph: Graph, outcome: Ref.ObjectRef<String>, outType: Ref.ObjectRef<String>,
    outNames: Ref.ObjectRef<List<String>>,
    flow: VoiceFlow, amountState: MutableState<String>, typeState: MutableState<String>,
    otpFeature: Boolean, cardId: String, fromFace: Boolean, otpForState: MutableState<PendingSave?>,
    chats: SnapshotStateList<VoiceController.Chat>, busyState: MutableState<Boolean>, fromCard: Boolean, key: String,
    customer: CustomerEntity, photoState: MutableState<File?>, notesOn: Boolean, savedTypeState: MutableState<String>,
    savedState: MutableState<Saved?>, saveErrorState: MutableState<String?>
): List<VoiceFlow.Step> {
                    // Set the displayed amount/type, then run the same doSave() the button uses;
                    // a real failure is surfaced the same way the UI does it.
                    amountState.value = step.amount.toString()
                    typeState.value = step.type
                    if (needsOtp(otpFeature, cardId, fromFace, step.type)) {
                        // PendingSave keeps the type, amount, note and paidNow, so the parked save
                        // carries everything the voice step collected.
                        otpForState.value = PendingSave(step.type, step.amount, step.note, "voice", paidNow = step.paidNow)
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
