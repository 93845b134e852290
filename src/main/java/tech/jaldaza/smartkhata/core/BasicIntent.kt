/*
 * Turns a spoken reply into a Reading of independent flags. The text is split and folded into
 * words and checked against yes, no and cancel keys, and ItemParser supplies an entry type, a done
 * signal and any amount. The key sets pass through the same word pipeline as the input, so both
 * fold alike, and Reading's derived properties settle conflicts between the flags.
 */
package tech.jaldaza.smartkhata.core

/**
 * Reads a spoken reply as yes / no / cancel.
 *
 * A phrase is a plain yes when it contains a yes key and every other word is a
 * harmless companion word or a bare number; no and cancel are found by key match.
 */
object BasicIntent {

    /** Yes keys, single words or whole phrases. */
    private val YES = keys(
        "haan","han","haa","ha","haanji","hanji","haan ji","han ji","ji haan","ji",
        "yes","yeah","yep","ok","okay",
        "theek","thik","theek hai","thik hai","sahi","sahi hai","bilkul",
        "zaroor","jarur","jaroor","sure","correct","confirm","right",
        "go ahead","kar do","kardo","kar dijiye","likh do","likhdo","save karo",
        "save kar do","chadha do",
        "हाँ","हां","हा","हाँ जी","जी हाँ","जी","ठीक","ठीक है","सही","सही है","बिल्कुल",
        "जरूर","ज़रूर","कर दो","कर दीजिए","लिख दो","चढ़ा दो","सेव करो")

    /** No keys. */
    private val NO = keys(
        "nahi","nahin","nai","nhi","na","no","nope","mat","galat",
        "wrong","not","dont","don't","do not","नहीं","नही","ना","मत","गलत","न")

    /** Cancel keys. */
    private val CANCEL = keys(
        "cancel","cancal","kensal","kainsal","radd","rad",
        "कैंसल","कैन्सल","केंसल","रद्द","रद","band karo","bandh karo",
        "बंद करो","rehne do","rahne do","रहने दो",
        "chhodo","chodo","छोड़ो","stop","ruk jao","रुक जाओ")

    /** Words that may stand beside a yes key without spoiling a plain yes. */
    private val YES_COMPANIONS = listOf(
        "hai","hain","ho","kar","karo","kardo","do","dijiye","de","dena",
        "bhai","bhaiya","ji","please","plz","to","toh","ab","abhi","are",
        "arre","arey","achha","acha","accha","ok","okay","bas","save","likh","likho","likhdo",
        "chadha","chadhao","jod","jodo","udhar","udhaar","jama","rupaye","rupees","rs",
        "yaar","sir","sab","ye","yeh","wo","mein","me","khate","khata","account",
        "is","it","that","its","it's","the","fine","good","sure","go","ahead",
        "do it","na","aur","sahi",
        "है","हैं","हो","कर","करो","दो","दीजिए","दे","देना","भाई","भैया","जी","तो","अब","अभी",
        "अरे","अच्छा","बस","सेव","लिख","लिखो",
        "चढ़ा","चढ़ाओ","जोड़","जोड़ो","उधार","उधर","जमा","रुपये","रुपए",
        "यार","सर","सब","ये","यह","वो","में","खाते","खाता",
        "ठीक","सही","बिल्कुल","हाँ","हां","हा","ओके","बढ़िया","badhiya","chalo","चलो")
        .flatMap { words(it) }.toSet()

    /** For words with a lowercase Latin letter, collapses any run of a repeated
     *  character to one ("haaan" -> "han"); other words are left unchanged. */
    private fun fold(w: String): String =
        if (w.any { it in 'a'..'z' }) w.replace(Regex("(.)\\1+"), "$1") else w

    /** Normalized, comma- and space-split, non-blank, folded words. */
    fun words(text: String): List<String> = ItemParser.normalize(text)
        .replace(",", " ").split(' ').filter { it.isNotBlank() }.map(::fold)

    /**
     * Keys fold like input, so "haan" and "han" both become [han] and merge in the set; a phrase
     * that yields no words is dropped.
     */
    private fun keys(vararg s: String) =
        s.map { words(it) }.filter { it.isNotEmpty() }.toSet()

    /**
     * A one-word key may sit anywhere, but a longer key must appear as a contiguous run; when the
     * key is longer than the reply, the range is empty and nothing matches.
     */
    private fun hit(w: List<String>, set: Set<List<String>>) =
        set.any { k -> if (k.size == 1) k[0] in w
                       else (0..w.size - k.size).any { w.subList(it, it + k.size) == k } }

    /** True when some yes key occurs and every word not covered by a key is a
     *  companion word, a bare number, "₹" or a spoken number. */
    private fun plainYes(w: List<String>): Boolean {
        // One flag per word, set when that word lies inside any yes-key occurrence; overlapping
        // keys such as "ji" and "ji haan" may mark the same word.
        val covered = BooleanArray(w.size)
        YES.forEach { k -> (0..w.size - k.size).forEach { i ->
            if (w.subList(i, i + k.size) == k) for (j in i until i + k.size) covered[j] = true } }
        // For example, "haan ji 500" gives [han, ji, 500]: han and ji are covered and 500 is all
        // digits, so it is a plain yes, while "haan lekin" fails on lekin unless
        // ItemParser.numberOnly reads it as a number.
        if (covered.any { it }) return w.indices.all { covered[it] || w[it] in YES_COMPANIONS || w[it].all{t -> t.isDigit() || t == '.'} || w[it] == "₹" || ItemParser.numberOnly(w[it]) != null }
        // With no yes key at all, including an empty reply, the other words are never examined.
        return false
    }

    /**
     * A no outranks the other flags: "haan na" sets yes (na is a companion) and no (na is a no
     * key), so isYes is false and isNo is true, and "no, cancel" reads as no, not cancel.
     */
    data class Reading(val yes: Boolean, val no: Boolean, val cancel: Boolean,
                       val type: String?, val done: Boolean, val hasNumber: Boolean,
                       val words: List<String>) {
        /** A yes counts only when neither no nor cancel was heard. */
        val isYes get() = yes && !no && !cancel
        val isNo get() = no
        val isCancel get() = cancel && !no
    }

    /**
     * Every flag is computed on its own, and none skips another; yes, no and cancel use the folded
     * words, while type, done and the amount come from the original text.
     */
    fun read(text: String): Reading {
        val w = words(text)
        val yes = plainYes(w)
        val no = hit(w, NO)
        val cancel = hit(w, CANCEL)
        val type = ItemParser.typeIn(text)
        val done = ItemParser.isDone(text)
        // Also true when any word holds a digit, so a word such as "5kg" counts even if ItemParser
        // finds no total.
        val hasNumber = ItemParser.parse(text).total != null ||
            w.any { it.any(Char::isDigit) }
        return Reading(yes, no, cancel, type, done, hasNumber, w)
    }

}
