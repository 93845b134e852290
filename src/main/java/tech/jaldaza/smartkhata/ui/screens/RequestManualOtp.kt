/*
 * Asks the API to issue a manual OTP for the given id.
 */
package tech.jaldaza.smartkhata.ui.screens

import tech.jaldaza.smartkhata.net.Api
import tech.jaldaza.smartkhata.net.OtpOut

internal suspend fun Api.requestManualOtp(id: String): OtpOut = manualOtp(id)
