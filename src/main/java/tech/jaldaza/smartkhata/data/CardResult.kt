/*
 * Each subclass is one outcome; only Found and Unknown carry data, and Found's cardId may stay
 * null.
 */
package tech.jaldaza.smartkhata.data

/** Outcome of resolving a scanned card. */
sealed class CardResult {
    data class Found(val customerKey: String, val cardId: String? = null) : CardResult()
    data object Offline : CardResult()
    data object WrongShop : CardResult()
    data object Blocked : CardResult()
    data class Unknown(val uid: String?) : CardResult()
}
