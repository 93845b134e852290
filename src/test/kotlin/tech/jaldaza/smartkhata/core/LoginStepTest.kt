/*
 * Checks which login step follows OTP verification for each status, token and new-shop flag.
 */
package tech.jaldaza.smartkhata.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LoginStepTest {
    @Test fun stepAfterOtp() {
        assertEquals(LoginStep.RESTORE, LoginStep.afterOtp("logged_in", "tok", false))
        assertEquals(LoginStep.CHOOSE, LoginStep.afterOtp("choose_shop", null, false))
        assertEquals(LoginStep.REGISTER, LoginStep.afterOtp("registration_required", null, false))
        // An unlisted status still leads to REGISTER when a non-blank token is present; a blank
        // token gives ERROR.
        assertEquals(LoginStep.REGISTER, LoginStep.afterOtp("other", "tok", false))
        assertEquals(LoginStep.ERROR, LoginStep.afterOtp("other", " ", false))
    }

    @Test fun newShopRequestNeedsAToken() {
        // With the new-shop flag set, a token leads to REGISTER even when the status is logged_in.
        assertEquals(LoginStep.REGISTER, LoginStep.afterOtp("logged_in", "tok", true))
        assertEquals(LoginStep.ERROR, LoginStep.afterOtp("registration_required", null, true))
    }
}
