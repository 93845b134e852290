/*
 * The shared text layer under every voice parser: folds spoken text into normal words, reads
 * numbers (digits and Hindi/English number words), units and currency words, tells the entry type
 * and the done signal, and parses a dictated order into bill items with an optional stated total.
 * Numbers are read in thousandths, so "dedh" is 1500 and "do sau" is 200000.
 */
package tech.jaldaza.smartkhata.core

import java.text.Normalizer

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

    /**
     * Lowercase; nukta dropped and candrabindu folded to anusvara; Devanagari digits to ASCII;
     * digit-group commas removed; a comma and "₹" become tokens of their own; other punctuation
     * becomes a space. Folding a folded text changes nothing.
     */
    fun normalize(s: String): String =
        VoiceParser.toAsciiDigits(Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace("\u093c", "").replace('\u0901', '\u0902'))
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .replace(Regex("(?<=\\d),(?=\\d\\d)"), "")
            .replace(Regex("['’‘`]"), "")
            .replace(",", " , ").replace("₹", " ₹ ")
            .replace(Regex("(?<!\\d)\\.|\\.(?!\\d)"), " ")
            .replace(Regex("[^\\p{L}\\p{M}\\p{N}.,₹]+"), " ")
            .trim().replace(Regex("\\s+"), " ")

    private fun words(s: String) = normalize(s).split(' ').filter { it.isNotEmpty() }
    private fun fold(vararg s: String) = s.flatMap { words(it) }.toSet()

    private val ONES: Map<String, Long> = listOf(
        "0" to "zero shunya sifar शून्य",
        "1" to "ek one एक", "2" to "do two दो", "3" to "teen tin three तीन", "4" to "char chaar four चार",
        "5" to "paanch panch pach five पांच पाँच", "6" to "chhe chhah chah six छह छः छे",
        "7" to "saat sat seven सात", "8" to "aath ath eight आठ", "9" to "nau nine नौ",
        "10" to "das dus ten दस", "11" to "gyarah gyara eleven ग्यारह", "12" to "barah bara twelve बारह",
        "13" to "terah tera thirteen तेरह", "14" to "chaudah chauda fourteen चौदह",
        "15" to "pandrah pandra fifteen पंद्रह पन्द्रह", "16" to "solah sola sixteen सोलह",
        "17" to "satrah satra seventeen सत्रह", "18" to "atharah athara eighteen अठारह",
        "19" to "unnis unees nineteen उन्नीस", "20" to "bees bis twenty बीस", "25" to "pachchis pachis पच्चीस",
        "30" to "tees thirty तीस", "40" to "chalis chaalis forty चालीस", "50" to "pachaas pachas fifty पचास",
        "60" to "saath sath sixty साठ", "70" to "sattar seventy सत्तर", "75" to "pachattar पचहत्तर",
        "80" to "assi eighty अस्सी", "90" to "nabbe ninety नब्बे",
        "0.5" to "aadha adha aadhi adhi half आधा आधी", "0.25" to "paav pav quarter पाव",
        "1.5" to "dedh derh डेढ़", "2.5" to "dhai dhaai ढाई",
    ).flatMap { (v, ws) -> ws.split(' ').map { normalize(it) to (v.toDouble() * 1000).toLong() } }.toMap()
    private val MULT: Map<String, Long> = listOf(
        100L to "sau so hundred सौ", 1000L to "hazaar hazar hajar thousand हजार हज़ार",
        100_000L to "lakh lac lakh लाख",
    ).flatMap { (v, ws) -> ws.split(' ').map { normalize(it) to v } }.toMap()
    /** "saade teen" = 3.5, "sawa do" = 2.25, "paune do" = 1.75 (in thousandths). */
    private val MOD: Map<String, Long> = listOf(
        500L to "saade sade साढ़े", 250L to "sawa sava सवा", -250L to "paune pone पौने",
    ).flatMap { (v, ws) -> ws.split(' ').map { normalize(it) to v } }.toMap()
    private val DIGITS = Regex("\\d+(\\.\\d+)?")

    /** One plain number word or digit string, in thousandths. */
    private fun plain(w: String): Long? =
        if (DIGITS.matches(w)) w.toBigDecimal().movePointRight(3).toLong() else ONES[w]

    /**
     * Reads the number that starts at [words][i]: digits or number words joined by multipliers
     * ("do sau pachaas", "5 hazaar", "saade teen sau"). Gives the value ×1000 and the number of
     * words used, or null when no number starts there.
     */
    fun readNumber(words: List<String>, i: Int): Pair<Long, Int>? {
        var total = 0L; var group = 0L; var j = i; var lastPlain = false; var read = false
        while (j < words.size) {
            val w = words[j]
            val mod = MOD[w]
            val p = if (mod != null) words.getOrNull(j + 1)?.let(::plain) else plain(w)
            val m = MULT[w]
            when {
                p != null && !lastPlain -> {
                    group += if (mod != null) p + mod else p
                    if (mod != null) j++
                    lastPlain = true
                }
                m != null && read -> {
                    val g = if (group == 0L) 1000L else group
                    if (m >= 1000) { total += g * m; group = 0 } else group = g * m
                    lastPlain = false
                }
                m != null && j == i -> { group = m * 1000; lastPlain = false }
                w == "and" && read && !lastPlain && words.getOrNull(j + 1)?.let(::plain) != null -> {}
                else -> break
            }
            read = true; j++
        }
        return if (read) (total + group) to (j - i) else null
    }

    /** One word read as a number (thousandths), or null. */
    fun numberOnly(w: String): Long? =
        normalize(w).split(' ').let { ws -> readNumber(ws, 0)?.takeIf { it.second == ws.size }?.first }

    private val UNITS: Map<String, String> = listOf(
        "kg" to "kg kgs kilo kilos kilogram kilograms killo किलो केजी", "g" to "g gm gms gram grams gramm ग्राम",
        "L" to "l ltr litre liter litres liters lita लीटर", "ml" to "ml mili millilitre milliliter एमएल मिली",
        "pc" to "pc pcs piece pieces peace nag पीस नग", "packet" to "packet packets pkt paket pacet पैकेट पॅकेट",
        "dozen" to "dozen darjan दर्जन", "bottle" to "bottle botal बोतल",
    ).flatMap { (u, ws) -> ws.split(' ').map { normalize(it) to u } }.toMap()

    /** Canonical unit ("kg", "g", "L", "ml", "pc", "packet", "dozen", "bottle") of a word. */
    fun unitOf(word: String): String? = UNITS[normalize(word)]

    private val CURRENCY = fold("₹", "rs", "rupaye", "rupaye", "rupay", "rupya", "rupaya", "rupiya", "rupee",
        "rupees", "rupe", "rupaiya", "rupiye", "रुपये", "रुपए", "रुपया", "रूपये", "रूपए", "रुपैया", "रु")

    fun isCurrency(word: String): Boolean = normalize(word) in CURRENCY

    private val UDHAR = fold("udhar", "udhaar", "udhari", "udhaari", "udaar", "credit", "उधार", "उधारी", "उधर")
    private val JAMA = fold("jama", "jamaa", "jamah", "deposit", "payment", "जमा", "पेमेंट")

    /** The entry type named in the text, the last one said winning; null when none is named. */
    fun typeIn(text: String): String? =
        words(text).lastOrNull { it in UDHAR || it in JAMA }?.let { if (it in UDHAR) "UDHAR" else "JAMA" }

    private val DONE = listOf("bas", "bass", "bas itna", "itna hi", "ho gaya", "hogaya", "khatam", "done",
        "that is all", "thats all", "finish", "finished", "aur kuch nahi", "aur nahi", "kuch nahi", "nothing else",
        "बस", "इतना ही", "हो गया", "होगया", "खत्म", "ख़त्म", "और कुछ नहीं", "कुछ नहीं", "और नहीं").map(::words)

    /** True when the text carries a "that's all / done" signal. */
    fun isDone(text: String): Boolean {
        val w = words(text)
        return DONE.any { d -> (0..w.size - d.size).any { w.subList(it, it + d.size) == d } }
    }

    private val SEP = fold(",", "aur", "and", "phir", "fir", "then", "plus", "और", "फिर")
    private val TOTAL = fold("total", "totel", "kul", "sab", "milake", "milakar", "bill", "टोटल", "कुल", "सब", "मिलाकर")
    private val PRICE_TAIL = fold("ka", "ki", "ke", "wala", "wali", "wale", "का", "की", "के", "वाला", "वाली", "वाले")
    private val SKIP = fold("udhar", "jama", "rupaye", "total", "kilo", "gram") + UDHAR + JAMA + CURRENCY + TOTAL +
        PRICE_TAIL + fold("daam", "rate", "price", "bhav", "दाम", "भाव", "रेट", "liya", "liye", "lo", "dena", "diya",
            "लिया", "लिए", "दिया", "chahiye", "चाहिए", "mujhe", "मुझे", "bata", "batao", "btao", "kitna", "kitne",
            "hua", "hue", "kya", "dikha", "dikhao", "sunao", "padh", "padho", "jod", "khata", "khate", "account",
            "mein", "me", "ye", "yeh", "wo", "woh", "number", "nambar", "naam", "wapas", "बता", "बताओ", "कितना",
            "कितने", "हुआ", "हुए", "क्या", "दिखाओ", "सुनाओ", "पढ़", "जोड़", "खाता", "खाते", "में", "ये", "वो",
            "नंबर", "नाम", "वापस")

    private fun filler(w: String) = w in SKIP || w in ProductCatalog.STOP_WORDS || ProductCatalog.isNonItemWord(w)

    /**
     * Parses a dictated order ("do kilo cheeni aur ek packet namak", "chawal 5 kg 300 rupaye,
     * total 500") into items. A number followed by a unit is a quantity; one with a currency word
     * or "ka" next to it is a price; a bare number is a quantity before the name, and after the
     * name a price once the quantity is known. A number after a total word, or a lone amount with
     * no item, is the stated total (in paise).
     */
    fun parse(text: String): Parsed {
        val w = normalize(text).replace(Regex("(?<=\\d)(?=\\p{L})|(?<=\\p{L})(?=\\d)"), " ")
            .split(' ').filter { it.isNotEmpty() }
        val items = ArrayList<Item>()
        var total: Long? = null
        var loose: Long? = null
        var name = ArrayList<String>(); var qty: Long? = null; var unit: String? = null; var price: Long? = null
        var totalNext = false
        var numAfterName = false
        fun flush() {
            if (name.isNotEmpty()) items.add(Item(name.joinToString(" "), qty, unit, price))
            else if (price != null && loose == null) loose = price
            else if (unit == null && loose == null) loose = qty?.div(10)
            name = ArrayList(); qty = null; unit = null; price = null; numAfterName = false
        }
        var i = 0
        while (i < w.size) {
            val x = w[i]
            if (x in SEP) { flush(); i++; continue }
            if (x in TOTAL) { totalNext = true; i++; continue }
            // "kar do" / "de do": "do" counts as two only before a word that can follow a number.
            val n = readNumber(w, i)?.takeUnless { (x == "do" || x == "दो") && w.getOrNull(i + 1).let { nx ->
                nx == null || (filler(nx) && unitOf(nx) == null && !isCurrency(nx) && nx !in TOTAL) } }
            if (n == null) {
                if (!filler(x) && unitOf(x) == null) { if (numAfterName) flush(); name.add(x) }
                i++; continue
            }
            val after = w.getOrNull(i + n.second)
            val money = isCurrency(w.getOrNull(i - 1) ?: "") || (after != null && (isCurrency(after) || after in PRICE_TAIL))
            when {
                totalNext -> { total = n.first / 10; totalNext = false }
                after != null && unitOf(after) != null && !money -> {
                    if (qty != null && name.isNotEmpty()) flush()
                    qty = n.first; unit = unitOf(after)
                }
                money || (name.isNotEmpty() && qty != null) || price == null && qty != null -> {
                    if (price != null) flush()
                    price = n.first / 10
                }
                qty == null -> qty = n.first
                else -> { flush(); qty = n.first }
            }
            if (name.isNotEmpty()) numAfterName = true
            i += n.second
        }
        flush()
        return Parsed(items, total ?: loose.takeIf { items.isEmpty() })
    }

    /** The user's own spelling of a normalized name, found in the raw text; else the name. */
    fun asSpoken(normalizedName: String, rawText: String): String {
        val raw = rawText.split(Regex("\\s+")).filter { it.isNotBlank() }
        val target = words(normalizedName)
        if (target.isEmpty()) return normalizedName
        for (a in raw.indices) {
            val got = ArrayList<String>()
            for (b in a until raw.size) {
                got.addAll(words(raw[b]).filter { it != "," })
                if (got == target) return raw.subList(a, b + 1).joinToString(" ").trim { !it.isLetterOrDigit() }
                if (got.size >= target.size) break
            }
        }
        return normalizedName
    }

    /** Two words naming the same thing across scripts and spellings (phonetic key and sound distance). */
    fun sameItem(a: String, b: String): Boolean {
        val ka = ProductCatalog.phonetic(a); val kb = ProductCatalog.phonetic(b)
        if (ka.isEmpty() || kb.isEmpty()) return normalize(a) == normalize(b)
        if (ka == kb) return true
        val max = when { minOf(ka.length, kb.length) >= 8 -> 2; minOf(ka.length, kb.length) >= 4 -> 1; else -> 0 }
        return max > 0 && ka[0] == kb[0] && ProductCatalog.soundDist(ka, kb, max) <= max
    }

    /** The words of [text] that could name an item: no fillers, numbers, units, currency or type words. */
    fun nounWords(text: String): List<String> = words(text).filter {
        it.length >= 2 && !filler(it) && unitOf(it) == null && readNumber(listOf(it), 0) == null
    }
}
