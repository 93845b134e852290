/*
 * Fixed palette of fully opaque ARGB colors, grouped into debit and credit semantics, status
 * colors, and light and dark theme tints.
 */
package tech.jaldaza.smartkhata.ui

import androidx.compose.ui.graphics.Color

object Sk {
    // Debit (Udhar) is red and credit (Jama) is green, each with a deeper
    // variant.
    val Udhar = Color(0xFFE5383B)       // debit red
    val UdharDark = Color(0xFFB71C1C)   // deeper red
    val Jama = Color(0xFF12A150)        // credit green
    val JamaDark = Color(0xFF0B6B35)    // deeper green
    val Submit = Color(0xFF1E5EFF)      // accent for primary CTAs
    /**
     * Warn, Ok and Offline have no light or dark variant, unlike the tints below.
     */
    val Warn = Color(0xFFFFB020)
    val Ok = Color(0xFF22C55E)
    val Offline = Color(0xFF9CA3AF)
    // Header/banner backdrops for the Udhar / Jama semantic in light and
    // dark themes.
    val UdharTintLight = Color(0xFFFFE4E4)
    val JamaTintLight = Color(0xFFDDF7E7)
    val UdharTintDark = Color(0xFF3A1214)
    val JamaTintDark = Color(0xFF0E2C1B)
}
