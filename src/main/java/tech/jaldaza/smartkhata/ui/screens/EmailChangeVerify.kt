/*
 * Checks the entered code on the server, saves the returned customer locally, then calls onDone.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.CodeIn

suspend fun emailChangeVerify(g: Graph, onDone: () -> Unit, id: String, code: MutableState<String>) {
    val customer = g.client.call {
        // The code is read inside the lambda, so the current text is sent when the call runs.
        emailOtpVerify(id, CodeIn(code.value))
    }.customer
    // Store the customer record returned by the verification locally.
    g.sync.applyCustomer(customer)
    // onDone runs only after applyCustomer has returned.
    onDone()
}
