/*
 * Turns one spoken shop sentence into a single command, or null when the sentence is not a
 * command. read normalizes the text, splits it into words and tries the detectors in a fixed
 * order: history, old due plus today, round, undo, keep-only, swap, then row edits. After those
 * come hold or pause, save, subtotal, read-aloud and total, and the first detector that matches
 * decides the result. Every word set is built through ItemParser.normalize when the object loads,
 * so lookups compare normalized words with normalized input. Row edits use findWhich to pick the
 * row and the words that name it, and those words are removed before any value is read.
 */
package tech.jaldaza.smartkhata.core

/**
 * Reads spoken Hindi / Hinglish shop commands ("teesra wala daam 20 kar",
 * "ruko", "total bata") into an [Act]. Returns null when the words are not
 * one of these commands, so normal routing handles them.
 */
object Bolchal {

    sealed interface Act {
        data class Swap(val from: String, val to: String) : Act
        /**
         * qtyMilli is the number exactly as ItemParser.readNumber returns it: elsewhere that value
         * is divided by 1000 to get whole units. unit is ItemParser.unitOf of the unit word, or
         * null when only "matra" was said.
         */
        data class QtyAt(val which: Which, val qtyMilli: Long, val unit: String?) : Act
        /**
         * paise is that same readNumber value divided by 10, so "daam 40" read as 40000 becomes
         * 4000.
         */
        data class PriceAt(val which: Which, val paise: Long) : Act
        data class RenameAt(val which: Which, val name: String) : Act
        data class Drop(val which: Which) : Act
        data class Keep(val name: String) : Act
        data object Undo : Act
        data object Round : Act
        data object Hold : Act
        data object Pause : Act
        data object SaveWithBill : Act
        /** History: spec = "date:6-25" | "day:25" | "ago:1" | "month" | "week" | "jama" | "all". */
        data class History(val spec: String) : Act
        /** Read the open bill aloud. */
        data object ReadBill : Act
        /** Subtotal: an item name alone = its group total. */
        data class Subtotal(val names: List<String>) : Act
        /** Old due plus today's bill ("purana aur aaj ka"). */
        data object DuePlusToday : Act
        /** Only the total was asked for. */
        data object TotalOnly : Act
    }

    /**
     * Row selector for edits. N holds a 1-based position taken from an ordinal word or a tagged
     * number.
     */
    sealed interface Which {
        data class N(val n: Int) : Which
        /** "aakhri" — the last line. */
        data object Last : Which
        /** "aakhri 2" — the last N of the open bill. */
        data class LastN(val n: Int) : Which
    }

    /**
     * Earlier checks win, so moving a check changes which command a mixed sentence becomes. For
     * example, "3 number daam 40" passes history and the other early checks and is caught by
     * parseAt as PriceAt(N(3), 4000).
     */
    fun read(text: String): Act? {
        val t = ItemParser.normalize(text)
        // Lone commas left after normalization are dropped so they do not count as words.
        val words = t.split(' ').filter { it.isNotBlank() && it != "," }
        // Empty input, or input longer than 22 words, is never treated as a command.
        if (words.isEmpty() || words.size > 22) return null

        // ── history / due+today / round / undo / keep / swap / row edits ──
        history(words)?.let { return it }
        // This runs after history, so "aaj kya liya" becomes History("ago:0") before this check
        // can see its "aaj".
        if (isDuePlus(words)) return Act.DuePlusToday
        if (isRound(words)) return Act.Round
        if (isUndo(words)) return Act.Undo
        keep(words)?.let { return it }
        swap(words)?.let { return it }
        parseAt(words)?.let { return it }

        // ── PAUSE / HOLD ────────────────────────────────────────────
        if (words.any { it in set("mat", "मत") } &&
            words.any { it in set("bana", "banana", "banao", "final", "फाइनल", "बनाना", "बना") }) return Act.Hold
        // If the raw text names a real item, hold is skipped and the order falls through. The "mat
        // ... bana" hold above returns even when items are present.
        if (isHold(words) && !hasOrder(text)) {
            // a bare "ruko" is a pause; anything else keeps the bill on hold
            return if (isBarePause(words)) Act.Pause else Act.Hold
        }

        // post means a save or write verb was heard.
        val post = words.any { it in SAVE } ||
            words.any { it in set("likh", "likho", "likhdo", "dal", "daal", "daal", "लिख", "लिखो", "डाल", "डालो") }
        val jod = words.any { it in ADD_WORDS }
        val asked = words.any { it in set("bata", "batao", "bataiye", "बता", "बताओ", "kitna", "kitne", "कितना", "कितने", "hua", "hue", "हुआ", "हुए", "padh", "sunao", "\u092a\u0922\u093c", "सुनाओ") }
        // A total is a total word, "hisaab" together with an ask word, or a kitna/hua pair in
        // either script. The pair may come in any order and need not be adjacent.
        val total = words.any { it in TOTALW } || (words.any { it in set("hisaab", "hisab", "हिसाब") } && asked) ||
            hasBoth(words, "kitna", "hua") || hasBoth(words, "कितना", "हुआ") || hasBoth(words, "कितने", "हुए")
        val read = isRead(words)

        val billWord = words.any { it in set("saman", "saaman", "सामान", "bill", "bil", "बिल") }
        val milake = words.any { it in set("milake", "milakar", "मिलाके", "मिलाकर") }

        // "nahi" without a drop / price / name verb is not a command
        val noIntent = words.any { it in set("nahi", "nahin", "नहीं", "नही") }
        // A "nahi" with no drop, price or name word is a refusal, not a command.
        if (noIntent && words.none { it in DROP || it in PRICE || it in NAMEW }) return null

        // Save together with total, read, add, "milake" or a bill question means the bill is saved
        // and shown in one step.
        if (post && (total || read || jod || milake || (billWord && asked)))
            return Act.SaveWithBill

        // "milake" without any ask word is left to normal routing.
        if (milake && !asked) return null

        // SUBTOTAL: "ghee kitna hua" -> how much did ghee total
        val kitnaAsked = hasBoth(words, "kitna", "hua") || hasBoth(words, "कितना", "हुआ") ||
            (words.any { it in set("kitna", "kitne", "कितना", "कितने") } && !post)
        // A subtotal is returned only when no add word is present. The names come from
        // ItemParser.parse of the raw text, and names shorter than 2 characters are ignored.
        if (kitnaAsked && !jod) {
            val names = ItemParser.parse(text).items.map { it.name }.filter { it.length >= 2 }
            if (names.isNotEmpty() && words.none { it in DROP }) return Act.Subtotal(names)
        }

        // Read-aloud wins over the total checks below unless a save verb was heard.
        if (read && !post) return Act.ReadBill
        // A total word on its own is not a command. "total" alone ends here as null, while "total
        // bata" goes on.
        if (total && !asked && !jod && !read && !post) return null

        // From here on, either a total word or both an add word and an ask word are required.
        if (!total && (!jod || !asked)) return null
        // A save verb, or a real item named in the text, makes this an order rather than a
        // question.
        if (post || hasOrder(text)) return null
        // "total bata" reaches here as TotalOnly unless the parser finds an item in it.
        return if (read) Act.ReadBill else Act.TotalOnly
    }

    /**
     * Both words are normalized first, so callers can pass raw spellings. Only presence is
     * checked, not order or adjacency.
     */
    private fun hasBoth(w: List<String>, a: String, b: String): Boolean {
        val na = normalizeWord(a); val nb = normalizeWord(b)
        return na in w && nb in w  // "kitna hua" or "कितना हुआ"
    }
    /**
     * Filler words that keep and cleanName remove before building a name.
     */
    private val JUNK = set(
        "kar", "karo", "kardo", "do", "de", "dijiye", "dena", "wala", "wale", "wali",
        "ka", "ki", "ke", "ko", "se", "me", "mein", "hai", "hain", "bhi", "aur", "ab",
        "abhi", "to", "bhai", "ji", "nahi", "nahin", "mat", "wo", "vo", "ye", "yeh", "iska",
        "iski", "uska", "product", "saman", "samaaan", "item", "maal", "jo", "likha", "likhe", // GLUE
        "रहे", "रहेगा", "कर", "दो", "दे", "का", "की", "के", "को", "में", "है", "भी", "और",
        "अभी", "तो", "भाई", "नहीं", "मत", "वो", "ये",
        "सामान", "प्रोडक्ट", "जो", "लिखा", "नंबर", "नम्बर", "वाला", "वाले", "वाली",
        "please", "zara", "jara", "ek", "baar", "theek", "thik", "bas", "sirf", "poora", "pura", "sara", "saara", "sab", "सब", "पूरा", "सारा", "बस"
    )
    // past-tense purchase words ("liya", "kharida")
    private val TOOK = set("liya", "liye", "liyaa", "laya", "laye", "kharida", "kharidi", "gaya", "gaye", "लिया", "लिये", "लिए", "खरीदा", "खरीदी", "गया", "गए", "गये")

    // Month names → number.
    private val MONTHS: Map<String, Int> = mapOf(
        "january" to 1, "jan" to 1, "जनवरी" to 1,
        "february" to 2, "feb" to 2, "फरवरी" to 2, "\u092b\u093c\u0930\u0935\u0930\u0940" to 2,
        "march" to 3, "mar" to 3, "मार्च" to 3,
        "april" to 4, "apr" to 4, "अप्रैल" to 4, "अप्रेल" to 4,
        "may" to 5, "मई" to 5,
        "june" to 6, "jun" to 6, "जून" to 6,
        "july" to 7, "jul" to 7, "जुलाई" to 7,
        "august" to 8, "aug" to 8, "अगस्त" to 8,
        "september" to 9, "sep" to 9, "sept" to 9, "सितंबर" to 9, "सितम्बर" to 9,
        "october" to 10, "oct" to 10, "अक्टूबर" to 10, "अक्तूबर" to 10,
        "november" to 11, "nov" to 11, "नवंबर" to 11, "नवम्बर" to 11, "नवेम्बर" to 11,
        "december" to 12, "dec" to 12, "दिसंबर" to 12, "दिसम्बर" to 12,
    ).mapKeys { normalizeWord(it.key) }

    /**
     * Questions about past purchases:
     *  "17 June ko kya liya tha"  -> date 6-17
     *  "kal kya liya"             -> ago 1
     *  "purana khata dikhao"      -> all
     * Returns null for everything else so normal routing is untouched.
     */
    private fun history(w: List<String>): Act.History? {
        // These flags only record whether a word appears anywhere in the list; its position is not
        // used.
        val dayWord = w.any { it in set("tarikh", "tareekh", "tareek", "date", "तारीख", "तारीख") }
        val monthWord = w.any { it in set("mahine", "mahina", "month", "महीने", "महीना", "महीने") }
        val weekWord = w.any { it in set("hafte", "hafta", "week", "हफ्ते", "हफ्ता", "सप्ताह") }
        // The first word in the list that is a month name sets the month.
        val monthNum = w.firstNotNullOfOrNull { MONTHS[it] }
        val took = w.any { it in TOOK }
        val what = w.any { it in set("kya", "kyaa", "क्या") }

        // day-of-month ("17 ki", "25 ko"): first number 1..31
        var day: Int? = null
        // The day is the first number whose whole part is in 1..31. Larger numbers are skipped,
        // and the scan continues from the next word.
        var i = 0
        while (i < w.size) {
            val n = ItemParser.readNumber(w, i)
            if (n != null && (n.first / 1000).toInt() in 1..31) { day = (n.first / 1000).toInt(); break }
            i++
        }
        // A day together with a month always gives a date. "17 June ko kya liya tha" becomes
        // "date:6-17" no matter what other words appear.
        if (day != null && monthNum != null)
            return Act.History("date:$monthNum-$day")   // month was said: MUST be honored, never "all"

        // theft guard: "kitna udhar" style totals are NOT time questions
        val totalWord = w.any { it in set("kitna", "kitne", "कितना", "कितने") }
        val udharWord = w.any { it in set("udhar", "udhaar", "उधार", "jama", "जमा") }
        // "kitna udhar hai" returns null here, so read goes on to its own total checks and it is
        // not read as a time question.
        if (totalWord && udharWord && !dayWord && !monthWord && !weekWord && day == null && monthNum == null) return null

        // relative days: ONLY when paired with something that's a real time question
        val ago = when {
            // The order of these checks decides ties: parson beats kal, and kal beats aaj, when
            // more than one appears.
            w.any { it in set("parson", "parso", "परसों", "परसो") } -> 2
            w.any { it in set("kal", "कल", "yesterday") } -> 1
            w.any { it in set("aaj", "आज", "today") } -> 0
            else -> null
        }
        // asking = "kya" / a purchase word / "bata"
        val asking = what || took || w.any { it in set("bata", "batao", "bataiye", "बता", "बताओ") }
        // "kal kya liya" becomes "ago:1". Any day number or month name stops this path.
        if (ago != null && day == null && monthNum == null && asking) return Act.History("ago:$ago")
        // A day number with a "tarikh" word, or with both "kya" and a purchase word, asks about
        // that day of the month.
        if (day != null && dayWord) return Act.History("day:$day")
        if (day != null && what && took) return Act.History("day:$day")
        // Without a period word or a ledger question, the sentence is not about history.
        if (!dayWord && !monthWord && !weekWord && !isLedgerAsk(w)) return null
        // A "tarikh" word with no usable day number falls back to the whole history.
        if (dayWord) return Act.History("all")
        if (monthWord) return Act.History("month")
        if (weekWord) return Act.History("week")
        // A payment word turns a ledger question into a payments-only query; otherwise the whole
        // history is returned.
        if (w.any { it in set("jama", "जमा", "payment", "पेमेंट") }) return Act.History("jama")
        return Act.History("all")
    }

    // ── PAST-LEDGER ASK: "purana khata", "kab ka pura khata"
    private fun isLedgerAsk(w: List<String>): Boolean {
        // Needs both an ask word and a ledger word, in any order.
        val ask = w.any { it in set("kab", "kab", "dikha", "dikhao", "purana", "purane", "pura", "poora", "कब", "दिखा", "दिखाओ", "पुराना", "पुराने") }
        val book = w.any { it in set("khata", "khate", "hisab", "hisaab", "bill", "बिल", "खाता", "खाते", "हिसाब", "kharidari", "खरीदारी") }
        if (!ask || !book) return false
        // a drop or price edit is never a ledger question
        if (w.any { it in DROP || it in PRICE }) return false
        return true
    }

    // ── OLD DUE PLUS TODAY: "purana aur aaj ka" ──────────────────────
    private fun isDuePlus(w: List<String>): Boolean {
        // Both words may appear anywhere in the sentence, in either script.
        val old = w.any { it in set("purana", "purane", "pichla", "pichhle", "पुराना", "पिछला") }
        val aaj = w.any { it in set("aaj", "आज") }
        return old && aaj
    }

    private fun isRound(w: List<String>) = w.any { it in set("gol", "round", "गोल") }

    /**
     * "wapas jodo" needs the back word and an add word together. "wapas" alone does not undo.
     */
    private fun isUndo(w: List<String>): Boolean {
        val wapas = w.any { it in set("wapas", "vaapas", "wapis", "vapas", "वापस") }
        val jod = w.any { it in set("jod", "jodo", "add", "laga", "\u091c\u094b\u0921\u093c", "जोड", "लगा") }
        return wapas && jod
    }

    // ── KEEP ONLY ────────────────────────────────────────────────────
    private fun keep(w: List<String>): Act.Keep? {
        // "rehne" is the only trigger for keep-only.
        if (!w.any { it in set("rehne", "rahne", "रहने") }) return null
        // Words for clearing or restarting cancel keep-only, so those sentences go on to later
        // checks.
        if (w.any { it in set("dobara", "doobara", "phir", "shuru", "clear", "hata", "hatao", "kaat", "mita", "cancel", "radd", "दोबारा", "फिर", "शुरू", "क्लियर", "हटा", "काट", "मिटा", "रद्द", "कैंसल") }) return null
        // Filler, the rehne/do verb forms and standalone numbers are removed. At most the first 3
        // remaining words become the name, so "sirf chawal rehne do" keeps "chawal".
        val name = w.filterNot { it in JUNK || it in set("rehne", "rahne", "do", "de", "रहे", "दिया", "दे") || ItemParser.readNumber(listOf(it), 0) != null }
        if (name.isEmpty()) return null
        return Act.Keep(name.take(3).joinToString(" "))
    }

    // ── SWAP:  "<from> jagah <to>" ───────────────────────────────────
    private fun swap(w: List<String>): Act.Swap? {
        // The sentence is split at the first jagah/badle word. It needs at least one word on each
        // side, so a sentence that starts or ends with that word gives null.
        val i = w.indexOfFirst { it in set("jagah", "jageh", "badle", "जगह", "बदले") }
        if (i <= 0 || i >= w.lastIndex) return null
        val from = cleanName(w.subList(0, i))
        // "cheeni ki jagah gud kar do" gives from "cheeni" and to "gud" once filler is removed.
        val to = cleanName(w.subList(i + 1, w.size))
        if (from.isBlank() || to.isBlank()) return null
        return Act.Swap(from, to)
    }

    // ── <which> <verb…> ──────────────────────────────────────────────
    private fun parseAt(w: List<String>): Act? {
        // The words that named the row are removed before any value is read, so "3 number" is
        // never taken as a price or quantity.
        val (which, span) = findWhich(w) ?: return null
        val rest = w.filterIndexed { idx, _ -> idx !in span }

        // A drop is a drop verb, or "nahi" together with "chahiye".
        val drop = rest.any { it in DROP } || (rest.any { it in set("nahi", "nahin", "नहीं") } && rest.any { it in set("chahiye", "chaiye", "चाहिए") })
        // A drop with no price or name word returns at once. When a price or name word is present,
        // those edits are tried first and the drop is only a fallback at the end.
        if (drop && rest.none { it in PRICE || it in NAMEW }) return Act.Drop(which)

        // "daam 40" → price on that row
        if (rest.any { it in PRICE }) {
            // The row words are already out of rest, so the first number is the price.
            val rs = numberAfter(rest, skipWhich = false)
            // Zero or a missing number leaves the price edit unmade, and the rename and quantity
            // checks still run.
            if (rs != null && rs > 0) return Act.PriceAt(which, rs / 10)
        }

        // "naam badal Lakadi" → rename
        if (rest.any { it in NAMEW }) {
            // The new name is what is left after the name and change words and the usual cleanName
            // filtering. "naam badal Lakadi" gives "Lakadi".
            val name = cleanName(rest.filterNot { it in NAMEW || it in set("badal", "badlo", "change", "बदल", "बदलो") })
            if (name.isNotBlank()) return Act.RenameAt(which, name)
        }

        // "pachaas matra" / "do kilo" → qty on that row
        val unit = rest.firstOrNull { ItemParser.unitOf(it) != null }
        if (unit != null || rest.any { it in set("matra", "maatra", "मात्रा") }) {
            // A quantity takes the first positive number without skipping, because the row words
            // were already removed from rest.
            val q = numberAfter(rest, skipWhich = false)
            if (q != null && q > 0) return Act.QtyAt(which, q, unit?.let { ItemParser.unitOf(it) })
        }

        // A drop that came with a price or name word, but where neither edit succeeded, still
        // drops the row.
        if (drop) return Act.Drop(which)
        return null
    }

    // ordinal words → N
    private val ORDINALS = mapOf(
        "pehla" to 1, "pehle" to 1, "pehli" to 1, "pahla" to 1, "pahli" to 1, "first" to 1, "पहला" to 1, "पहली" to 1, "पहले" to 1,
        "dusra" to 2, "doosra" to 2, "dusri" to 2, "doosri" to 2, "second" to 2, "दूसरा" to 2, "दूसरी" to 2,
        "teesra" to 3, "tisra" to 3, "teesri" to 3, "third" to 3, "तीसरा" to 3, "तीसरी" to 3,
        "chautha" to 4, "chotha" to 4, "chauthi" to 4, "fourth" to 4, "चौथा" to 4, "चौथी" to 4,
        "panchva" to 5, "paanchva" to 5, "panchvan" to 5, "paanchvan" to 5, "panchwa" to 5, "paanchwa" to 5, "fifth" to 5,
        "पांचवा" to 5, "पांचवां" to 5, "पांचवें" to 5, "पांचवाँ" to 5,
        "chhatha" to 6, "chhathva" to 6, "chhatha" to 6, "sixth" to 6, "छठा" to 6, "छठवां" to 6,
        "saatva" to 7, "satva" to 7, "saatwan" to 7, "seventh" to 7, "सातवां" to 7, "सातवाँ" to 7,
        "aathva" to 8, "athva" to 8, "eighth" to 8, "आठवां" to 8,
        "nauva" to 9, "navva" to 9, "ninth" to 9, "नौवां" to 9,
        "dasva" to 10, "daswan" to 10, "tenth" to 10, "दसवां" to 10,
    ).mapKeys { normalizeWord(it.key) }
    private val LAST = set("aakhri", "akhri", "aakhiri", "last", "आखिरी", "आखरी", "\u0906\u0916\u093c\u093f\u0930\u0940")
    private val NUM_MARK = set("number", "nambar", "nombor", "numbar", "no", "num", "नंबर", "नम्बर", "नमबर", "नं")
    private val TAIL = set("va", "ve", "vi", "wa", "we", "wan", "van", "वा", "वां", "वें", "वाँ", "वां")  // ordinal ending after a number ("5 va")

    /**
     * Scans from left to right and returns the first selector found, together with the range of
     * word indices it used. Only the "ye nahi chahiye" rule runs after the scan.
     */
    private fun findWhich(w: List<String>): Pair<Which, IntRange>? {
        var i = 0
        while (i < w.size) {
            val word = w[i]
            if (word in LAST) {
                // "aakhri 2" gives LastN(2). If a unit word follows the number, as in "aakhri 2
                // kilo", the number is a quantity, so the selector is just Last and covers only
                // the "aakhri" word.
                val next = if (i + 1 < w.size) ItemParser.readNumber(w, i + 1) else null
                val n = if (next != null) (next.first / 1000).toInt() else 0
                val unitAfter = next != null && ItemParser.unitOf(w.getOrNull(i + 1 + next.second) ?: "") != null
                // Only counts of 1..10 are taken as "last N". Other numbers leave the plain Last
                // selector.
                return if (next != null && n in 1..10 && !unitAfter)
                    Which.LastN(n) to (i..(i + 1 + next.second - 1))
                else Which.Last to (i..i)
            }
            val ord = ORDINALS[word]
            if (ord != null) return Which.N(ord) to (i..i)
            // a number 1..30 is a row position when tagged ("3 number", "5 va", "2 wala")
            // or when a drop/price/name verb comes with a later "wala"
            val num = ItemParser.readNumber(w, i)
            // An untagged number becomes a row only if a drop, price or name verb is present and a
            // wala word appears after it.
            if (num != null) {
                val n = (num.first / 1000).toInt()
                // Rows are limited to 1..30, the same range numberAfter skips.
                if (n in 1..30) {
                    var end = i + num.second
                    // The span is extended over any run of number, ordinal-ending and wala words
                    // right after the number. "5 va wala" covers three words.
                    while (end < w.size && (w[end] in NUM_MARK || w[end] in TAIL ||
                            w[end] in set("wala", "wale", "wali", "वाला", "वाले", "वाली"))) end++
                    val tagged = end > i + num.second
                    val verb = w.any { it in DROP || it in PRICE || it in NAMEW }
                    if (tagged || (verb && w.subList(end, w.size).any { it in set("wala", "wale", "wali", "वाला", "वाले", "वाली") })) {
                        // The range ends before end, so it covers exactly the number words and
                        // their tags.
                        return Which.N(n) to (i until end)
                    }
                }
            }
            i++
        }
        // "ye nahi chahiye" -> LAST
        if (w.any { it in set("ye", "yeh", "यह", "ये") } && w.any { it in set("nahi", "nahin", "नहीं") } &&
            w.any { it in set("chahiye", "chaiye", "चाहिए") }) {
            // The span is the first "ye" word, so only that word is removed from rest.
            val j = w.indexOfFirst { it in set("ye", "yeh", "यह", "ये") }; return Which.Last to (j..j)
        }

        return null
    }

    /**
     * Returns the raw readNumber value, not divided by 1000.
     */
    private fun numberAfter(w: List<String>, skipWhich: Boolean): Long? {
        // With skipWhich, a leading number 1..30 is the row position, not the value.
        var seen = 0
        for (i in w.indices) {
            val r = ItemParser.readNumber(w, i) ?: continue
            seen++
            if (skipWhich && seen == 1) {
                // Only the first number found can be skipped. Later numbers in 1..30 are kept.
                val q = r.first / 1000; if (q in 1..30) continue
            }
            // Zero values are passed over, and the scan continues with the next word.
            if (r.first > 0) return r.first
        }
        return null
    }

    // ── PAUSE / HOLD ─────────────────────────────────────────────────
    private fun isHold(w: List<String>): Boolean {
        // Any form of "ruko" counts as a hold, even alongside other words.
        if (w.any { it in set("ruko", "ruk", "rukiye", "रुको", "रुक", "रुकिए") }) return true  // intent, no content
        // "mat banao / final mat karo" — the owner resisting a premature save
        if (w.any { it in set("mat", "मत") } && w.any { it in set("bana", "banana", "banao", "final", "फाइनल", "बनाना", "बना") }) return true
        // "aur saman likho" — more items are coming
        return w.any { it in set("aur", "और") } &&
            w.any { it in set("saman", "saaman", "सामान", "likh", "likho", "लिख", "लिखो") }
    }

    /**
     * "ruko" alone is a pause. "ruko aur saman likho" mentions items, so it is a hold instead.
     */
    private fun isBarePause(w: List<String>): Boolean {
        // A pause that still mentions items or the bill is NOT a bare pause.
        val ordersToo = w.any { it in set("saman", "saaman", "सामान", "likh", "likho", "bill", "bil", "बिल") }
        return !ordersToo && w.any { it in set("ruko", "ruk", "rukiye", "रुको", "रुक", "रुकिए") }
    }

    /**
     * A name word needs a list or bill word as well to count as a read request.
     */
    private fun isRead(w: List<String>): Boolean {
        // "naam" alone is not enough: read-bill needs a list word too.
        val namToo = w.any { it in set("naam", "name", "नाम") }
        val saman = w.any { it in set("saman", "saaman", "सामान", "bill", "bil", "list", "बिल", "लिस्ट") }
        if (namToo && saman) return true
        if (w.any { it in set("padh", "padho", "padhkar", "sunao", "suna", "\u092a\u0922\u093c", "\u092a\u0922\u093c\u0915\u0930", "सुना", "सुनाओ") }) return true
        // "ek ek" / "ek ka rate" — each item's price
        val e = w.count { it in set("ek", "एक") }
        // Two "ek" words, or one "ek" with a price or rate word, ask for each item's price. This
        // still needs a list or bill word.
        val each = e >= 2 || (w.any { it in set("ek", "एक") } && w.any { it in PRICE || it in set("rate", "रेट") })
        if (each && saman) return true
        return hasBoth(w, "kitna", "saman") || hasBoth(w, "कितना", "सामान")
    }

    // ── helpers ──────────────────────────────────────────────────────
    private fun hasOrder(text: String): Boolean {
        // Generic list words are NOT product names.
        val subjectWords = set("saman", "saaman", "सामान", "item", "maal", "cheez", "चीज", "bill", "bil", "बिल", "list", "लिस्ट")
        // True when the parser finds an item name of 2 or more characters that contains no generic
        // list word, so "saman" alone is not an order.
        return ItemParser.parse(text).items.any {
            it.name.length >= 2 && normalizeWord(it.name)
                .split(' ').none { w -> w in subjectWords }
        }
    }

    /**
     * Removes filler, verbs, last-row words, units and standalone numbers, and keeps at most 4
     * words. It may return an empty string, which callers reject.
     */
    private fun cleanName(w: List<String>): String = w
        .filterNot { it in JUNK || it in DROP || it in PRICE || it in SAVE || it in TOTALW || it in LAST }
        .filterNot { it in set("laga", "lagao", "de", "do", "kar", "लगा", "लगाओ") }
        .filter { ItemParser.unitOf(it) == null }
        .filter { ItemParser.readNumber(listOf(it), 0) == null }
        .take(4)
        .joinToString(" ")

    /**
     * The action word sets below are shared by read, parseAt, findWhich and cleanName, and they
     * are normalized through set like every other set.
     */
    private val DROP = set("hata", "hatao", "hatana", "nikal", "nikalo", "kaat", "kat", "mita", "mitao", "uda", "हटा", "हटाओ", "निकाल", "निकालो", "काट", "मिटा")
    private val PRICE = set("daam", "dam", "daan", "rate", "ret", "price", "bhav", "bhaav", "keemat", "kimat", "दाम", "रेट", "भाव", "कीमत", "प्राइस")
    private val NAMEW = set("naam", "name", "नाम")
    private val SAVE = set("chada", "chadha", "chadhao", "udhar", "udhaar", "save", "khate", "khata", "\u091a\u0922\u093c\u093e", "चढा", "उधार", "सेव", "खाते", "खाता")
    private val TOTALW = set("total", "टोटल", "kul", "कुल")
    private val ADD_WORDS = set("jod", "jodo", "jodkar", "jodke", "\u091c\u094b\u0921\u093c", "जोड", "\u091c\u094b\u0921\u093c\u0915\u0930", "जोडकर")

    /**
     * All word comparisons in the object go through this one normalizer, matching how read
     * normalizes its input.
     */
    private fun normalizeWord(s: String) = ItemParser.normalize(s)

    // word set in normalized form
    private fun set(vararg s: String): Set<String> = s.map { normalizeWord(it) }.toSet()
}
