/*
 * Fixed palette of fully opaque ARGB colors, grouped into debit and credit semantics, status
 * colors, and light and dark theme tints.
 */
package tech.jaldaza.smartkhata.ui

import androidx.compose.ui.graphics.Color

object Sk {
    // Debit (Udhar) is red and credit (Jama) is green, each with a deeper
    // variant.
    val udhar = Color(0xFFE5383B)       // debit red
    val udharDark = Color(0xFFB71C1C)   // deeper red
    val jama = Color(0xFF12A150)        // credit green
    val jamaDark = Color(0xFF0B6B35)    // deeper green
    val submit = Color(0xFF1E5EFF)      // accent for primary CTAs
    /**
     * warn, ok and offline have no light or dark variant, unlike the tints below.
     */
    val warn = Color(0xFFFFB020)
    val ok = Color(0xFF22C55E)
    val offline = Color(0xFF9CA3AF)
    // Header/banner backdrops for the Udhar / Jama semantic in light and
    // dark themes.
    val udharTintLight = Color(0xFFFFE4E4)
    val jamaTintLight = Color(0xFFDDF7E7)
    val udharTintDark = Color(0xFF3A1214)
    val jamaTintDark = Color(0xFF0E2C1B)
}
