/*
 * Groups a type, amount, note, optional mode and a paid amount that defaults to 0.
 */
package tech.jaldaza.smartkhata.ui.screens

internal data class PendingSave(
    val type: String,
    val amount: Long,
    val note: String,
    val mode: String?,
    val paid: Long = 0,
)
