package tech.jaldaza.smartkhata.face

import tech.jaldaza.smartkhata.core.BasicIntent
import tech.jaldaza.smartkhata.core.ItemParser

/**
 * Word helpers for confirming a face match by voice: reading yes / no replies, building the
 * ask-lines and matching a spoken name against the held khata keys.
 */
object FaceWords {

    /** Words dropped from a spoken name before it is matched against the held keys. */
    private val SKIP = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "",
        "",
    )

    /** Trims the name and appends the suffix unless it already ends with one of its accepted forms. */
    fun ji(name: String): String {
        val n = name.trim()
        val has = n.endsWith("", ignoreCase = true) || n.endsWith("")
        return if (has) n else n + ""
    }

    /** True when the reply reads as a yes. */
    fun isYes(text: String): Boolean {
        val r = BasicIntent.read(text)
        if (r.isCancel) return false
        if (r.isYes) return true
        if (!r.no) return false
        
        // "Hard NO" words (reject immediately)
        val hardNo = setOf("", "", "", "", "", "", "", "", 
                          "", "", "", "", "", "")
        if (r.words.any { it in hardNo }) return false

        // A soft no still counts as yes when it carries one of these words.
        val yesWord = setOf("", "", "", "", "", "", "", "", 
                           "", "", "", "", "", "", "", "", "")
        return r.words.any { it in yesWord }
    }

    /** True only for an explicit refusal word; a plain yes never counts. */
    fun isHardNo(text: String): Boolean {
        val r = BasicIntent.read(text)
        if (r.isYes && !r.no) return false
        val hardNo = setOf("", "", "", "", "", "", "", "", 
                          "", "", "", "", "", "")
        return r.words.any { it in hardNo }
    }

    /** Best of several ASR alternates for matching: one that reads as a "yes" wins,
     * else the first non-blank. */
    fun best(alts: List<String>): String {
        val known = alts.map { it.trim() }.filter { it.isNotEmpty() }
        return known.firstOrNull { isYes(it) } ?: known.firstOrNull() ?: ""
    }

    /** The ask-line. One name -> single confirm. Several (at most four) -> quick pick. */
    fun askLine(hindi: Boolean, names: List<String>): String {
        val show = names.take(4)
        return if (show.size <= 1) {
            val n = show.firstOrNull().orEmpty()
            if (hindi) "\u0915\u094d\u092f\u093e \u092f\u0947 " + n + "" else "Is this $n?"
        } else {
            val list = show.joinToString(", ")
            if (hindi) "\u0928\u093e\u092e \u092c\u094b\u0932\u094b\u0964 \u0907\u0928\u092e\u0947\u0902 \u0938\u0947 \u0915\u094c\u0928 \u0939\u0948\u0902? $list"
            else "Say the name. Which of these? $list"
        }
    }

    /** No match reminder. */
    fun missLine(hindi: Boolean): String = if (hindi)
        "\u092f\u0947 \u0928\u093e\u092e \u0907\u0928 \u091a\u0947\u0939\u0930\u094b\u0902 \u092e\u0947\u0902 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964 \u0926\u094b\u092c\u093e\u0930\u093e \u0928\u093e\u092e \u092c\u094b\u0932\u094b\u0964"
    else "That name is not among these faces. Say it again."

    /** Normalize then split into words. */
    private fun pickKeyWords(name: String): List<String> =
        ItemParser.normalize(name).split(*charArrayOf()).filter { it.isNotBlank() }

    /** Which KHATA key did the counter name? Strict + fail-closed: we match WHOLE customer
     * names only. A key matches when its words equal the spoken words, or when every spoken
     * word is one of its words AND at least one of its 3+ char words was said. Any tie or any
     * miss -> null. */
    fun pickKey(held: List<Pair<String, String>>, spoken: String): String? {
        val words = ItemParser.normalize(spoken).split(*charArrayOf())
            .map { it.trim() }
            .filter { it.length >= 2 && it !in SKIP }
        if (words.isEmpty() || held.isEmpty()) return null

        // 1) EXACT name: the customer words match the spoken words one by one.
        val exact = held.filter { (_, key) ->
            val kw = pickKeyWords(key)
            kw.size == words.size &&
                kw.indices.all { ItemParser.sameItem(kw[it], words[it]) }
        }
        if (exact.size == 1) return exact[0].first
        if (exact.size > 1) return null

        // 2) CONTAINED name: every spoken word is a customer word AND one of the customer's
        //    3+ char words was spoken.
        val contained = held.filter { (_, key) ->
            val kw = pickKeyWords(key)
            words.all { w -> kw.any { k -> ItemParser.sameItem(k, w) } } &&
                kw.any { it.length >= 3 && words.any { w -> ItemParser.sameItem(w, it) } }
        }
        return contained.singleOrNull()?.first
    }
}
