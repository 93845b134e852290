/*
 * Holds the navigation route patterns, plus builders that fill the entry and new patterns with
 * concrete query values.
 */
package tech.jaldaza.smartkhata.ui

object Routes {
    const val HOME = "home"
    const val CUSTOMERS = "customers"
    const val CATALOG = "catalog"
    const val REPORTS = "reports"
    const val DISPUTES = "disputes"
    const val QR = "qr/{key}"
    const val OWNER = "owner"
    const val SCAN = "scan"
    const val ENTRY = "entry/{key}?amount={amount}&type={type}&card={card}&voice={voice}&face={face}&manual={manual}"
    const val CUSTOMER = "customer/{key}"
    const val NEW = "new?uid={uid}&voice={voice}"
    const val INBOX = "inbox"
    const val SHOP = "shop"
    const val STAFF = "staff"
    const val DEVICES = "devices"
    const val FACE = "face"
    const val TOP_DUES = "topdues"
    const val REMINDERS = "reminders"
    const val READER = "reader"
    const val SETTINGS = "settings"
    /**
     * Absent values become sentinels: amount -1, and empty strings for type and card. For example,
     * entry("k1") gives entry/k1?amount=-1&type=&card=&voice=false&face=false&manual=false.
     */
    fun entry(key: String, amount: Long? = null, type: String? = null, card: String? = null, voice: Boolean = false, face: Boolean = false, manual: Boolean = false) =
        "entry/$key?amount=${amount ?: -1}&type=${type ?: ""}&card=${card ?: ""}&voice=$voice&face=$face&manual=$manual"
    /**
     * A null uid becomes an empty uid argument.
     */
    fun new(uid: String?, voice: Boolean = false) = "new?uid=${uid ?: ""}&voice=$voice"
}
