/*
 * The voice conversation behind an entry: asks the entry type, gathers items, prices and the amount
 * paid now, confirms and hands back a save; answers balance and history questions; registers an
 * unknown card's customer by name and mobile.
 */
package tech.jaldaza.smartkhata.core

class VoiceFlow {

    /** The customer's most recent entry, [daysAgo] counted in calendar days. */
    data class LastEntry(val type: String, val amount: Long, val note: String, val daysAgo: Int)

    /** What a lookup found: last entry, balance, today's totals, all customers (key to name), the
     *  customer's key and a history line to speak. */
    data class Info(
        val last: LastEntry?,
        val balance: Long,
        val todayUdhar: Long,
        val todayJama: Long,
        val customers: List<Pair<String, String>>,
        val key: String,
        val line: String = "",
    )
}
