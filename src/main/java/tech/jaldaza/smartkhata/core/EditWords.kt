package tech.jaldaza.smartkhata.core

/**
 * Spoken corrections: a new price or quantity for a bill row, or a partial
 * payment on a ledger entry. All share the "<name> <words> <number>" shape.
 */
object EditWords {

    sealed interface Edit
    data class Price(val item: String, val paise: Long) : Edit
    data class Qty(val item: String, val qtyMilli: Long, val unit: String?, val bare: Boolean) : Edit

    /** A partial payment; the amount is null when no number was understood. */
    data class Partial(val paidPaise: Long?) : Edit

    // Command endings, longest first.
    private val END: List<List<String>> = listOf(
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", ""
    ).map { normalize(it).split(*charArrayOf()) }.sortedByDescending { it.size }

    private val PRICE_W = set("daam", "", "daan", "rate", "", "price", "bhav", "", "keemat", "kimat",
        "", "", "", "",
        "")
    private val QTY_W = set("matra", "maatra", "qty", "quantity", "ginti", "ginati", "",
        "", "",
        "",
        "", "")
    private val OF_WORDS = set("", "", "", "", "", "", "")
    private val WALA = set("wala", "wali", "wale", "", "",
        "")

    // Filler words trimmed from both ends of the phrase
    private val EDGE = set("bhai", "", "", "", "zara", "jara", "arre", "accha", "achha", "please", "abhi",
        "", "nahin", "galat", "", "", "",
        "", "", "", "",
        "", "", "", ",")
    private val HAI_WORDS = set("", "", "")

    fun read(text: String): Edit? {
        val all = normalize(text).split(*charArrayOf()).filter { it.isNotBlank() && it != "," }
        if (all.isEmpty() || all.size > 14) return null

        // A payment-split correction is checked first.
        partial(all)?.let { return it }

        val w = all.toMutableList()

        // Trim filler words at both ends
        while (w.isNotEmpty() && w.first() in EDGE) w.removeAt(0)
        while (w.isNotEmpty() && w.last() in EDGE) w.removeAt(w.lastIndex)

        val end = END.firstOrNull { e -> w.size > e.size && w.subList(w.size - e.size, w.size) == e } ?: return null

        // A phrase ending in a lone HAI word is never read as a quantity.
        val endsWithHai = end.size == 1 && end[0] in HAI_WORDS

        val body = w.subList(0, w.size - end.size)

        var at = -1
        var value = 0L
        var tail = emptyList<String>()
        for (i in 1 until body.size) {
            val r = ItemParser.readNumber(body, i) ?: continue
            val rest = body.subList(i + r.second, body.size)
            if (rest.size <= 2 &&
                rest.all { ItemParser.unitOf(it) != null || ItemParser.isCurrency(it) || it in WALA }) {
                at = i
                value = r.first
                tail = rest
                break
            }
        }
        if (at < 1 || value <= 0) return null

        // Strip trailing price, quantity and linking words
        val head = body.subList(0, at).toMutableList()
        var priceWord = false
        var qtyWord = false
        while (head.isNotEmpty() && (head.last() in PRICE_W || head.last() in QTY_W || head.last() in OF_WORDS)) {
            val x = head.removeAt(head.lastIndex)
            if (x in PRICE_W) priceWord = true
            if (x in QTY_W) qtyWord = true
        }
        if (head.isEmpty()) return null

        // The name must hold no price or quantity words, numbers, units or currency
        if (head.any { it in PRICE_W || it in QTY_W }) return null
        if (head.indices.any { ItemParser.readNumber(head, it) != null }) return null
        if (head.any { ItemParser.unitOf(it) != null || ItemParser.isCurrency(it) }) return null

        val name = ItemParser.asSpoken(head.joinToString(" "), text)
        val unitWord = tail.firstOrNull { ItemParser.unitOf(it) != null }
        val money = tail.any { ItemParser.isCurrency(it) || it in WALA }

        return if (priceWord || money) {
            // The number is read in thousandths; paise are hundredths.
            Price(name, value / 10)
        } else if (endsWithHai) {
            null
        } else if (qtyWord || unitWord != null) {
            Qty(name, value, unitWord?.let { ItemParser.unitOf(it) }, false)
        } else {
            Qty(name, value, null, true)
        }
    }

    /** Words for the partial-payment correction. */
    private val HALF = set("", "adha", "aadhe", "adhe", "", "", "",
        "")
    private val BAAKI_WORDS = set("", "baki", "bakki", "bacha", "bache", "",
        "", "", "", "")
    private val REST_TO = set("udhar", "", "", "", "khate", "khata",
        "", "", "", "", "",
        "", "baad", "", "hisaab", "hisab",
        "")
    private val PAID = set("diye", "", "", "diae", "", "", "dega", "mile", "mila", "", "jama", "nakad",
        "", "cash", "payment", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "")

    private fun partial(w: List<String>): Partial? {
        val half = w.count { it in HALF } >= 2 &&
            w.any { it in set("jama", "", "", "", "diye", "") } &&
            w.any { it in set("udhar", "", "") }
        if (!half) {
            if (w.none { it in BAAKI_WORDS }) return null
            if (w.none { it in REST_TO }) return null
            if (w.none { it in PAID }) return null
        }
        // A question about the balance, not a split.
        if (w.any { it in set("kitna", "kitne", "", "", "", "") }) return null
        for (i in w.indices) {
            val x = w[i]
            // Half-words are never the number — "adha" alone is not 0.5.
            if (x in HALF || (i > 0 && (x == "" || x == normalize("")))) continue
            val r = ItemParser.readNumber(w, i) ?: continue
            if (r.first > 0) return Partial(r.first / 10)
        }
        // Still a correction when no number was understood.
        return Partial(null)
    }

    private fun normalize(s: String): String = ItemParser.normalize(s)
    private fun set(vararg s: String) = s.map(::normalize).toSet()
}
