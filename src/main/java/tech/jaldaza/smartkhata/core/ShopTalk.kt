/*
 * Sorts a short Hindi or Hinglish utterance from a shopkeeper into one of five intents, or null
 * when nothing fits. Text is split by BasicIntent.words, and each word is mapped once through
 * ALIAS. The words are then matched against fixed phrase lists in a set priority order. A phrase
 * counts only when every word around it is filler from EXTRA. If no phrase matches, a looser
 * keyword test over an allow-list of words gets the last say.
 */
package tech.jaldaza.smartkhata.core

object ShopTalk {
    /**
     * The intents hit can report; hit returns null when no intent is recognised.
     */
    enum class Kind { DUE, LAST, NOTHING, YES, CLEAR }

    fun hit(text: String): Kind? {
        val w = norm(text)
        // Anything empty, longer than 14 words, or carrying a digit in any word is rejected
        // outright, so "balance 500 bata" gives null before any phrase is tried.
        if (w.isEmpty() || w.size > 14 || w.any { it.any { c -> c.isDigit() } }) return null
        // The first list that matches wins, so CLEAR beats NOTHING, which beats LAST, DUE and YES,
        // whatever later lists would also have matched.
        return when {
            contains(w, CLEAR) -> Kind.CLEAR
            contains(w, NOTHING) -> Kind.NOTHING
            contains(w, LAST) -> Kind.LAST
            contains(w, DUE) -> Kind.DUE
            contains(w, YES) -> Kind.YES
            else -> loose(w)
        }
    }

    // Fallback for looser phrasing: only short, digit-free speech made entirely
    // of known words, so a single shared word like "balance" is not enough.
    private fun loose(w: List<String>): Kind? {
        // This limit of 12 words is tighter than the 14 allowed in hit, and every word must come
        // from ALLOWED, so one unknown word such as a name makes the result null.
        if (w.size > 12 || w.any { it.any(Char::isDigit) } || w.any { it !in ALLOWED }) return null
        val balance = w.any { it in BAL }
        val check = w.any { it in LOOK }
        val stop = w.any { it in STOP }
        val polite = w.any { it in PAST }
        // NOTHING needs all four flags. For "balance dekh raha tha bas", no phrase matches because
        // "raha" is not filler, but here balance, dekh, raha/tha and bas set all four flags,
        // giving NOTHING. Without "bas" the same speech gives DUE.
        return when {
            balance && check && stop && polite -> Kind.NOTHING
            balance && check -> Kind.DUE
            else -> null
        }
    }

    /**
     * Aliases are applied in one pass, so an alias target is never looked up again. Words with no
     * alias pass through unchanged.
     */
    private fun norm(text: String): List<String> =
        BasicIntent.words(text).map { ALIAS[it] ?: it }

    // A phrase matches when it appears in order and every other word is filler.
    private fun contains(w: List<String>, phrases: List<String>): Boolean {
        // Each phrase is run through the same norm as the input, so a Devanagari word such as
        // "बैलेंस" in a list compares equal to a user's "balance" or "balence". Phrases that
        // normalise to no words are dropped.
        val keys = phrases.map(::norm).filter { it.isNotEmpty() }
        return keys.any { k ->
            val at = indexOf(w, k)
            // Only the leftmost occurrence is tested. "bhai balance bata na" matches "balance
            // bata" at index 1 because "bhai" and "na" are in EXTRA, while "balance bata kal"
            // fails because "kal" is not filler.
            at >= 0 && w.indices.all { i -> (i in at until (at + k.size)) || w[i] in EXTRA }
        }
    }

    private fun indexOf(w: List<String>, k: List<String>): Int {
        // Returning early keeps the loop range below from becoming negative when the phrase is
        // longer than the input.
        if (k.size > w.size) return -1
        // The phrase must match contiguous words exactly, and the scan returns the smallest start
        // index.
        for (i in 0..w.size - k.size) if (w.subList(i, i + k.size) == k) return i
        return -1
    }

    /**
     * Maps misspellings, short forms and Devanagari spellings onto one romanised form, so the
     * phrase lists and keyword sets below need list only that form.
     */
    private val ALIAS = mapOf(
        "lance" to "balance", "lence" to "balance", "blance" to "balance", "balanc" to "balance",
        "balence" to "balance", "balans" to "balance", "balanse" to "balance", "balnce" to "balance",
        "bakaya" to "baaki", "baki" to "baaki", "baqi" to "baaki", "bakayaa" to "baaki", "baakii" to "baaki",
        "chak" to "check", "chek" to "check", "cek" to "check", "chck" to "check", "chec" to "check",
        "चेक" to "check", "चैक" to "check",
        "बैलेंस" to "balance", "बैलेन्स" to "balance", "बेलेंस" to "balance",
        "बाकी" to "baaki", "बकाया" to "baaki", "खाता" to "khata", "हिसाब" to "hisab",
        "देख" to "dekh", "देखो" to "dekh", "देखना" to "dekhna", "देखने" to "dekhne",
        "बता" to "bata", "बताओ" to "bata", "दिखाओ" to "dikhao", "सुनाओ" to "sunao", "कितना" to "kitna",
        "रहा" to "raha", "रही" to "rahi", "रहे" to "rahe", "था" to "tha", "थी" to "thi",
        "कर" to "kar", "करो" to "karo", "करके" to "karke", "करना" to "karna", "करने" to "karne",
        "किया" to "kiya", "नहीं" to "nahi", "नही" to "nahi", "मत" to "mat", "कुछ" to "kuch",
        "बस" to "bas", "सिर्फ" to "sirf", "सिर्फ़" to "sirf",
        "knre" to "karne", "krne" to "karne", "karnae" to "karne", "kren" to "karne",
        "karna" to "karne", "krna" to "karne", "ahai" to "aaya", "aaha" to "aaya", "aya" to "aaya",
        "aaye" to "aaya", "aayi" to "aaya", "ahe" to "aaya", "likhan" to "likhna", "likhn" to "likhna",
        "likhana" to "likhna", "likhnaa" to "likhna", "kr" to "kar", "kro" to "karo", "krdo" to "kardo",
        "kardo" to "kardo", "chada" to "chadha", "chdha" to "chadha", "charha" to "chadha",
        "chadao" to "chadhao", "chadado" to "chadhao", "dor" to "do", "sev" to "save", "seve" to "save",
        "nhi" to "nahi", "nhin" to "nahi", "nai" to "nahi", "nahin" to "nahi", "bs" to "bas",
        "bss" to "bas", "sirff" to "sirf", "btao" to "bata", "batao" to "bata", "bta" to "bata",
        "bataye" to "bata", "batana" to "bata", "bataiye" to "bata", "btana" to "bata", "hisaab" to "hisab",
        "picla" to "pichla", "pichhla" to "pichla", "pichlaa" to "pichla", "udhaar" to "udhar", "hatado" to "hatao", "hatadoo" to "hatao"
    ).entries.associate { fw(it.key) to fw(it.value) }

    /**
     * Words that may surround a matched phrase without changing its meaning, such as pronouns,
     * honorifics, particles and fillers. The set is also part of ALLOWED for the loose test.
     */
    private val EXTRA = fws(
        "mera", "meri", "mere", "mujhe", "mujhko", "apka", "apna", "apni", "isko", "usse", "uska", "uski",
        "iska", "iski", "inke", "inka",
        "bhai", "bhaiya", "ji", "yaar", "yar", "sir", "please", "plz", "zara", "jara", "abhi", "to", "toh",
        "bas", "sirf", "main", "mai", "hum", "hoon", "hun", "aaya", "karne", "ke", "ki", "ka", "ko", "se",
        "mein", "me", "liye", "keliye", "hai", "hain", "tha", "thi", "the", "ho", "hi", "bhi", "ek", "baar",
        "bar", "ab", "re", "arre", "are", "aur", "phir", "fir", "wahi", "yahi", "thoda", "thora", "jaldi",
        "dekhne", "dekhna", "check", "kya", "ky", "sab", "sara", "saara", "saari", "sari", "poora", "pura",
        "poori", "puri", "list", "bilkul", "pakka", "theek", "thik", "sahi", "han", "ha", "ok", "okay",
        "ji", "bhi", "na", "wala", "wali", "wale", "customer", "grahak",
        "मेरा", "मेरी", "मेरे", "मुझे", "भाई", "भैया", "जी", "यार", "बस", "सिर्फ", "मैं", "आया", "आई", "आए",
        "करने", "के", "की", "का", "को", "से", "में", "लिए", "है", "हैं", "था", "थी", "ही", "भी", "ना",
        "अभी", "तो", "जरा", "ज़रा", "अरे", "और", "फिर", "क्या", "सब", "सारा", "सारी", "पूरा", "पूरी",
        "हाँ", "हां", "हा", "ठीक", "सही", "प्लीज", "भई"
    )

    /**
     * Builds a phrase list from its arguments. Each phrase is split and normalised at match time
     * by contains.
     */
    private fun phrases(vararg a: String) = a.toList()

    /** Word sets and aliases fold the way [norm] folds its input ("theek" -> "thek"). */
    private fun fw(s: String) = BasicIntent.words(s).joinToString(" ")
    private fun fws(vararg a: String) = a.map(::fw).toSet()
    /**
     * Phrases asking for the customer's outstanding balance. Several differ only by filler words,
     * since contains already ignores EXTRA words around a phrase.
     */
    private val DUE = phrases(
        "pichla balance bata", "pichla balance", "mera balance bata", "balance bata", "balance check",
        "balance dekh", "balance kitna", "kitna balance", "balance check karne aaya", "balance dekhne aaya",
        "bas balance", "sirf balance", "pichla baaki bata", "baaki bata", "kitna baaki", "kitna lena",
        "lena kitna", "kitna udhar hai", "udhar kitna hai", "kitna paisa baaki", "paisa kitna baaki",
        "khata kitna", "khata bata", "kitna bacha", "bacha kitna", "pura baaki", "abhi kitna baaki",
        "purana balance", "pehle ka balance", "balance kya hai", "kya balance hai", "mera hisab bata",
        "iska balance", "kitna chadha hai", "kitna chadha hua", "baaki kitna hai", "check balance",
        "balance dikhao", "khata dikhao", "hisab dikhao", "lena dena bata", "kitna baaki pada",
        "bakaya bata", "due kitna", "kitna due", "balance sunao", "khata sunao", "hisab sunao",
        "kitna lena hai", "kitna dena padega", "baaki pada hai",
        "पिछला बैलेंस बता", "पिछला बैलेंस बताओ", "बैलेंस बता", "बैलेंस बताओ", "बैलेंस चेक",
        "कितना बाकी", "बाकी बताओ", "कितना लेना", "खाता बताओ", "बैलेंस कितना", "बकाया बताओ",
        "कितना बकाया", "हिसाब कितना बाकी", "पुराना बैलेंस", "बैलेंस दिखाओ", "खाता दिखाओ",
        "कितना चढ़ा है", "कितना उधार है"
    )

    /**
     * Phrases asking for the last bill or entry written.
     */
    private val LAST = phrases(
        "pichla bill bata", "pichli entry bata", "pichla bill", "last bill", "last entry",
        "aakhri bill", "aakhri entry", "pichli baar kya likha", "pichli entry kya thi",
        "last time kya likha", "pichla bill dikhao", "aakhri baar kya likha",
        "पिछला बिल बताओ", "पिछला बिल बता", "पिछली एंट्री बताओ", "लास्ट बिल", "लास्ट एंट्री",
        "आखिरी बिल बताओ", "आखिरी एंट्री"
    )

    /**
     * Phrases saying nothing should be written, or that the speaker only came to look. This list
     * is checked before DUE, so "sirf dekhne aaya" gives NOTHING.
     */
    private val NOTHING = phrases(
        "kuch nahi likhna", "likhna nahi", "mat likho", "mat likhna", "kuch nahi karna",
        "kuch nahi likho", "nahi likhna", "sirf dekhne aaya", "bas dekhne aaya", "kuch nahi chahiye",
        "abhi kuch nahi", "koi entry nahi", "sirf poochne aaya", "sirf puchne aaya", "likhna mat",
        "mat chadhana", "kuch mat likho", "abhi nahi likhna", "khali dekhna", "dekh ke ja raha",
        "bas dekhna tha", "entry nahi karni", "bill nahi banana", "mat chadhao", "nahi chadhana",
        "kuch nahi dalna", "abhi mat likho", "kuch nahi lena dena", "likhna nahi hai",
        "check karke jaunga",
        "कुछ नहीं लिखना", "लिखना नहीं", "मत लिखो", "कुछ नहीं करना", "अभी कुछ नहीं",
        "कोई एंट्री नहीं", "मत चढ़ाना", "बिल नहीं बनाना", "कुछ नहीं डालना"
    )

    /**
     * Confirmation phrases. Being checked last among the lists, a YES phrase wins only when no
     * clear, nothing, last or due phrase fits the same words.
     */
    private val YES = phrases(
        "haan save kar do", "save kar do", "save karo", "haan save", "haan kar do", "haan kar dijiye",
        "kardo", "haan chadha do", "haan chadhao", "chadha do", "sab haan", "haan sab", "haan likh do",
        "likh do", "theek hai kar do", "haan ho gaya", "haan dal do", "haan pakka", "pakka kar do",
        "confirm kar do", "haan confirm", "yes save", "ok save kar do", "haan theek hai",
        "bilkul haan", "sahi hai kar do", "haan likh lo", "final kar do", "theek hai save",
        "haan ji kar do", "kar do", "yes kar do", "ok kar do", "haan done",
        "हाँ सेव कर दो", "हाँ कर दो", "हां कर दो", "हाँ चढ़ा दो", "हां चढ़ा दो", "सब हाँ",
        "सब हां", "हाँ लिख दो", "पक्का कर दो", "ठीक है कर दो", "सेव कर दो", "कर दो", "लिख दो", "चढ़ा दो"
    )

    /**
     * Phrases asking to discard the current list or start over. This list is checked first of all.
     */
    private val CLEAR = phrases(
        "sab hata do", "sab hatao", "sara hata do", "saara hata do", "haan hata do", "sab mita do",
        "sab kaat do", "haan sab hata do", "poori list hata do", "list hata do", "sab clear kar do",
        "clear kar do", "reset kar do", "ye sab hata do", "sab uda do", "poora hata do", "haan mita do",
        "haan kaat do", "haan clear kar do", "hata do", "hatao", "mita do", "kaat do", "kat do",
        "shuru se", "list saaf karo",
        "सब हटा दो", "सब हटाओ", "हाँ हटा दो", "हां हटा दो", "सारा हटा दो", "हटा दो",
        "काट दो", "मिटा दो", "शुरू से", "सब काट दो", "सब मिटा दो", "लिस्ट हटा दो"
    )

    /**
     * Words that set the balance flag in loose. They are compared after aliasing, so "bakaya"
     * itself is aliased to "baaki" before it reaches this set.
     */
    private val BAL = fws("balance", "baaki", "khata", "hisab", "due", "bakaya")
    /**
     * Asking or looking verbs that set the check flag in loose.
     */
    private val LOOK = fws("check", "dekh", "bata", "dikhao", "sunao", "kitna", "puch", "pooch", "dekhna", "dekhne")
    /**
     * Past or continuous markers that set the polite flag in loose.
     */
    private val PAST = fws("raha", "rahi", "rahe", "tha", "thi", "the")
    /**
     * Limiting or negating words that set the stop flag in loose.
     */
    private val STOP = fws("bas", "sirf", "nahi", "mat", "kuch")
    /**
     * Verb forms that loose accepts as allowed words but that set no flag of their own.
     */
    private val FILL = fws("kar", "karo", "karke", "karne", "karna", "kiya", "kiye", "raha", "rahi", "rahe")
    /**
     * The full vocabulary loose will accept. A single word outside this union makes loose return
     * null.
     */
    private val ALLOWED = EXTRA + BAL + LOOK + PAST + STOP + FILL
}
