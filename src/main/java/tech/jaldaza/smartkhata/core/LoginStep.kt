/*
 * Maps the verify-otp outcome to one of four step strings. The checks run in a fixed order, so an
 * explicit new-shop request overrides logged_in and choose_shop, and without a registration token
 * it yields ERROR.
 */
package tech.jaldaza.smartkhata.core

/**
 * Pure post-OTP step decision for the sign-in flow (no Android deps). After the
 * OTP is verified the server answers one of:
 *   - "logged_in"             → restore the session,
 *   - "choose_shop"           → show the shop picker,
 *   - "registration_required" → register a new shop,
 *   - anything else without a registration token → error.
 */
object LoginStep {
    const val RESTORE = "restore"
    const val CHOOSE = "choose"
    const val REGISTER = "register"
    const val ERROR = "error"

    /**
     * @param status `verify-otp` outcome (`logged_in` | `choose_shop` |
     *               `registration_required`, or another value).
     * @param registrationToken token issued for the register phase, or null.
     * @param wantNew true when a new shop was explicitly requested.
     */
    fun afterOtp(status: String, registrationToken: String?, wantNew: Boolean): String {
        // A blank token counts as absent, so "  " with status registration_required still gives
        // REGISTER, but the same token with wantNew gives ERROR.
        val hasToken = !registrationToken.isNullOrBlank()
        return when {
            // An explicit new-shop request forces the register step.
            wantNew -> if (hasToken) REGISTER else ERROR
            // Checked before the token, so logged_in with a token still restores rather than
            // registers.
            status == "logged_in" -> RESTORE
            status == "choose_shop" -> CHOOSE
            // New phone, or an unknown status but a register token.
            hasToken || status == "registration_required" -> REGISTER
            else -> ERROR
        }
    }
}
