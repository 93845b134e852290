/*
 * Recognizes spoken commands in a list-dictation flow. The input is normalized first and then
 * tried against the set-price patterns. Any remaining text that contains a digit is treated as
 * dictation. Otherwise the text is matched against built-in and learned phrases as whole-word
 * substrings. Only the longest matches that no other match contains are kept, and each is
 * confirmed by checking what words remain via ItemParser.nounWords. CLEAR wins over other hits.
 * The learned list is shared mutable state that is read on every detect call.
 */
package tech.jaldaza.smartkhata.core

object VoiceCommands {
    enum class Cmd(val wire: String) {
        TOTAL("total"),
        CLEAR("clear"),
        SET_PRICE("set_price"),
        REMOVE_LAST("remove_last"),
        REPEAT("repeat");

        /**
         * Linear scan over entries, so the first command whose wire string matches wins, and an
         * unknown string gives null.
         */
        companion object { fun of(w: String) = entries.firstOrNull { it.wire == w } }
    }

    /** A matched command. For SET_PRICE: item + price in paise. */
    data class Hit(val cmd: Cmd, val item: String = "", val pricePaise: Long? = null)

    /**
     * Phrases are stored raw and normalized with norm inside detect, so they are compared in the
     * same form as the input.
     */
    private val BUILT_IN: Map<Cmd, List<String>> = mapOf(
        Cmd.TOTAL to listOf(
            "total","total kitna","total batao","kitna hua","kul kitna","",
            "how much","what is the total","","टोटल बताओ","कितना हुआ","कुल कितना",
            "कुल कितना हुआ","कुल बताओ","total bataiye","total kitna hua","hisab batao",
            "hisaab batao","टोटल बताइए","टोटल कितना","टोटल कितना हुआ","हिसाब बताओ",
            "हिसाब बताइए","कितने हुए","kitne hue","\u091c\u094b\u0921\u093c \u092c\u0924\u093e\u0913"
        ),
        Cmd.CLEAR to listOf(
            "clear","clear list","clear all","start over","start again","",
            "list saaf karo","","","सब मिटा दो",
            "\u0938\u0942\u091a\u0940 \u0938\u093e\u092b\u093c \u0915\u0930\u094b",
            "\u0938\u093e\u092b\u093c \u0915\u0930\u094b","साफ करो",
            "\u0938\u092c \u0938\u093e\u092b\u093c \u0915\u0930\u094b","सब साफ करो",
            "फिर से शुरू करो","","","kaat do","","hata do","mita do","","sab hatao",
            "sab clear","sab clear karo","shuru se","dobara se","dubara se","phir se","",
            "naye sire se","shuru se bolo","list clear karo","sab mitao","सब काट दो","","",
            "मिटा दो","सब हटा दो","सब हटाओ","सब क्लियर","सब क्लियर करो","क्लियर करो",
            "शुरू से","दोबारा से","","नए सिरे से","शुरू से बोलो","सब मिटाओ",
            "लिस्ट क्लियर करो","सब काटो","सारा काट दो","सारा हटा दो"
        ),
        Cmd.REMOVE_LAST to listOf(
            "remove last","delete last","remove the last item","undo","last wala hatao","pichla hatao",
            "","","पिछला हटाओ","आखिरी हटाओ",
            "\u0906\u0916\u093c\u093f\u0930\u0940 \u0939\u091f\u093e\u0913",
            "लास्ट वाला हटाओ","पिछला वाला हटाओ","last hatao","last hata do",
            "last wala hata do","last wala kaat do","pichla hata do","aakhri wala hatao","लास्ट हटाओ",
            "लास्ट हटा दो","लास्ट वाला हटा दो","लास्ट वाला काट दो","पिछला हटा दो","आखिरी वाला हटाओ",
            "आखिरी वाला हटा दो"
        ),
        Cmd.REPEAT to listOf(
            "repeat","say again","read the list","phir se bolo","dobara bolo","list sunao",
            "फिर से बोलो","दोबारा बोलो","सूची सुनाओ","लिस्ट सुनाओ","फिर से सुनाओ"
        )
    )

    private val PUNCT = Regex("")
    /**
     * Lowercases, splits with PUNCT, drops blank pieces and rejoins with single spaces, so runs of
     * separators collapse to one space.
     */
    fun norm(s: String) = s.lowercase().split(PUNCT).filter { it.isNotBlank() }.joinToString(" ")

    private val NUM = ""
    /**
     * One English shape and one Hindi/Hinglish shape, both anchored at start and end, so the whole
     * normalized text must fit; group 1 is the item name.
     */
    private val SET_PRICE: List<Regex> = listOf(
        Regex("^(?:set )?(?:the )?(?:price|rate) (?:of )?(.+?) (?:to|is|=) $NUM(?: rupees?| rs)?\$"),
        Regex("^(.+?) (?:ka|ki|ke|का|की|के) (?:daam|dam|daan|rate|price|bhav|bhaav|keemat|kimat|दाम|भाव|रेट|कीमत) $NUM(?: rupaye| rupees?| रुपये| रुपए| rs)?(?: karo| kar do| करो| कर दो| set karo)?\$")
    )

    /** Detect a command inside spoken text. Returns null if it is probably a real dictated item. */
    fun detect(text: String): Hit? {
        val t = norm(text)
        if (t.isEmpty()) return null

        // Price commands are tried before the digit check because they legitimately contain
        // numbers.
        for (re in SET_PRICE) {
            val m = re.find(t) ?: continue
            // A capture that does not parse as a number moves on to the next pattern instead of
            // failing.
            val d = m.groupValues[2].toDoubleOrNull() ?: continue
            // The price is rounded to paise, so 12.5 becomes 1250; a value that is not positive
            // yields no hit here.
            if (d > 0) return Hit(Cmd.SET_PRICE, m.groupValues[1].trim(), Math.round(d * 100.0))
        }

        // Any digit means dictated items, not a command.
        if (t.any { it.isDigit() }) return null

        val tw = t.split(*charArrayOf())
        // Each entry pairs a normalized phrase with its command; learned phrases come after the
        // built-in ones.
        val vocab = BUILT_IN.flatMap { (k, v) -> v.map { norm(it) to k } } +
            learned.map { norm(it.first) to it.second }

        // Keep only substring matches that are not contained inside another longer match.
        val candidates = vocab.filter { (p, c) -> p.isNotEmpty() && c != Cmd.SET_PRICE && " $t ".contains(" $p ") }
        // Space padding forces whole-word containment; for "total kitna hua", the phrase "kitna
        // hua" is dropped because the longer phrase contains it. Sorting longest-first makes
        // firstOrNull later prefer the longest phrase.
        val contained = candidates.filter { (pa, _) ->
            candidates.none { (pb, _) -> pb.length > pa.length && " $pb ".contains(" $pa ") }
        }.sortedByDescending { it.first.length }

        val confirmed = contained.mapNotNull { (phrase, cmd) ->
            val pw = phrase.split(*charArrayOf())
            // Removes one occurrence of each phrase word from the input words, leaving the extra
            // words to inspect.
            val rem = tw.toMutableList().apply { pw.forEach { remove(it) } }
            val noItemsLeft = ItemParser.nounWords(rem.joinToString(" ")).isEmpty()
            // An exact match always counts. CLEAR and REMOVE_LAST need no nouns left over. Other
            // commands pass if at most two extra words remain or no nouns remain; for "total batao
            // bhai", 3 ≤ 2+2, so TOTAL is chosen.
            when {
                t == phrase -> cmd
                cmd == Cmd.CLEAR || cmd == Cmd.REMOVE_LAST -> if (noItemsLeft) cmd else null
                tw.size <= pw.size + 2 || noItemsLeft -> cmd
                else -> null
            }
        }
        // Prefer CLEAR if it is among the hits.
        val pick = confirmed.firstOrNull { it == Cmd.CLEAR } ?: confirmed.firstOrNull()
        // Null when nothing is confirmed, so the caller treats the text as dictated items.
        return pick?.let { Hit(it) }
    }

    /** Learned phrases ({phrase, command}), matched along with the built-in ones. */
    @Volatile
    var learned: List<Pair<String, Cmd>> = emptyList()
}
