/*
 * Runs manual OTP verification and passes the returned token to the caller, or reports failure
 * through the shared error and busy states.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.Graph
import tech.jaldaza.smartkhata.net.ApiException

internal suspend fun submitManualOtp(
    onToken: (String) -> Unit,
    g: Graph,
    lang: String,
    offline: String,
    id: String,
    code: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // On success busy stays unchanged, so the onToken callback decides what happens next.
        onToken(g.client.call { verifyManualOtp(id, code) }.otpToken)
    } catch (e: ApiException) {
        error.value = e.message(lang)
        busy.value = false
    } catch (_: Exception) {
        // Any error other than an ApiException shows the offline text.
        error.value = offline
        busy.value = false
    }
}
