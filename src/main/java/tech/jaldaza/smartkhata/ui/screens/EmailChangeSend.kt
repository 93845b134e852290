/*
 * Asks the server to send an email-change code, and sets sent only after the call returns without
 * throwing.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph

suspend fun emailChangeSend(g: Graph, id: String, email: MutableState<String>, sent: MutableState<Boolean>) {
    g.client.call(emailChangeSendCall(id, email))
    sent.value = true
}
