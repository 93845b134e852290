/*
 * Verifies a manually entered OTP by reading the current value of the code state and sending it
 * for the given id.
 */
package tech.jaldaza.smartkhata.ui.screens

import androidx.compose.runtime.MutableState
import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.CodeIn
import tech.jaldaza.smartkhata.net.OtpTokenOut

internal suspend fun Api.verifyManualOtp(id: String, code: MutableState<String>): OtpTokenOut =
    manualOtpVerify(id, CodeIn(code.value))
