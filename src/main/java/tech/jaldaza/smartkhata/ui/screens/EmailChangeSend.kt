/*
 * Asks the server to send an email-change code, and sets sent only after the call returns without
 * throwing.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.EmailIn
import tech.jaldaza.smartkhata.net.OtpOut

suspend fun emailChangeSend(g: Graph, id: String, email: MutableState<String>, sent: MutableState<Boolean>) {
    g.client.call(emailChangeSendCall(id, email))
    sent.value = true
}

// The server call that sends the code to the email now typed.
internal fun emailChangeSendCall(id: String, email: MutableState<String>): suspend Api.() -> OtpOut =
    { emailOtp(id, EmailIn(email.value)) }
