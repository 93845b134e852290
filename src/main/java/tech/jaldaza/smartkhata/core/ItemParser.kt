/*
 * The shared text layer under every voice parser: folds spoken text into normal words, reads
 * numbers (digits and Hindi/English number words), units and currency words, tells the entry type
 * and the done signal, and parses a dictated order into bill items with an optional stated total.
 */
package tech.jaldaza.smartkhata.core

object ItemParser {

    /** One bill line: quantity in thousandths of [unit] (1 unit = 1000), total in paise. */
    data class Item(
        val name: String,
        val qtyMilli: Long? = null,
        val unit: String? = null,
        val totalPaise: Long? = null,
    )

    /** A parsed order: its items and the total stated for the whole bill, in paise. */
    data class Parsed(val items: List<Item>, val total: Long?)
}
