/*
 * Asks the server, through graph.client, to send a login code for the entered mobile; on success
 * it stores the reply in sentInfo and switches step to "code", and any ApiException still reaches
 * the caller.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.ApiException
import tech.jaldaza.smartkhata.net.OtpIn
import tech.jaldaza.smartkhata.net.OtpOut

/** Request the login code (an empty email is sent as null); flags the email field when the server requires one. */
internal suspend fun sendOtp(
    graph: Graph,
    mobile: MutableState<String>,
    email: MutableState<String>,
    sentInfo: MutableState<OtpOut?>,
    step: MutableState<String>,
    needEmail: MutableState<Boolean>,
) {
    try {
        val sent = graph.client.call {
            otp(
                OtpIn(
                    mobile.value,
                    email.value.ifEmpty { null },
                )
            )
        }
        sentInfo.value = sent
        step.value = "code"
    } catch (e: ApiException) {
        if (e.code == "EMAIL_REQUIRED") {
            needEmail.value = true
        }
        // Rethrown so the caller still handles the error; sentInfo and step keep their earlier
        // values.
        throw e
    }
}
