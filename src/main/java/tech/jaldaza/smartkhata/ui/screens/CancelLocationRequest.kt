/*
 * Cancellation handler that cancels the held CancellationSignal, whatever cause it gets.
 */
package tech.jaldaza.smartkhata.ui.screens

import android.os.CancellationSignal

internal class CancelLocationRequest(private val cancel: CancellationSignal) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) = cancel.cancel()
}
