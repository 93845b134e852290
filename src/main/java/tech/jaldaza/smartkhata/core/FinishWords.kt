/*
 * Decides whether a short utterance in romanized or Devanagari Hindi, or in English, is a bare
 * command to save the entry or to finish. The vocabulary sets are built once through toWords, and
 * kind tokenizes the text the same way before checking it against them. kind rejects in a fixed
 * order: by length, digits or a rupee sign, negation, missing save or done word, unknown tokens,
 * and number-like tokens. Any rejection gives null, meaning the text is not such a command.
 */
package tech.jaldaza.smartkhata.core

object FinishWords {

    private fun toWords(s: String): List<String> = BasicIntent.words(s)
    /**
     * Each entry is tokenized first, so a multi-word entry adds each of its tokens separately.
     */
    private fun set(vararg s: String) = s.flatMap(::toWords).toSet()

    private val SAVE_CORE = set(
        "jod","jodo","jodd","joddo","jodh","jor","joro","jodde","joddo","jodna","jodiye","jodke","jod-do",
        "जोड़","जोड़ो","जोड","जोडो","जोर","जोरो","जोड़िए","जोड़िये","जोडिए","जोड़ना","जोड़दे","जोड़दो","जुड़वा","जोड़ लो",
        "chadha","chada","charha","chara","chadhao","chadao","charhao","chadhado","chadade","chadhade","chadhana",
        "chadana","chadhaiye","chadaiye","chadhaa","chadhaado","chadhwa","chadwa","चढ़ा","चढा","चडा","चढ़ाओ","चढाओ","चडाओ",
        "चढ़ादे","चढ़ादो","चढ़ाना","चढाना","चढ़ाइए","चढ़ाइये","चढ़ाईए","चरा",
        "save","sev","seve","saev","saave","savekar","saved","सेव","सेभ","सैव","सेवे","सेफ",
        "likh","likho","likhdo","likhde","likhiye","likhdijiye","likhlo","likhle","lik","liko",
        "लिख","लिखो","लिखदो","लिखदे","लिखिए","लिखिये","लिखलो","लिखले","लिख लो",
        "डाल","डालो","डालदो","डालदे","डालिए","डाल दो",
        "daalo","daaldo","daalde","dalo","daldo","dalde","pakka","paka","pakki","pukka","पक्का","पक्की","पका",
        "confirm","conform","kanfarm","कन्फर्म","कंफर्म","final","fainal","फाइनल","फ़ाइनल",
        "चढ़वा","bhar","bhardo","भर","भरदो",
    )
    private val DAL_LATIN = set("dal","daal")  // counts as a save word only together with an account word
    private val ACCOUNT = set("khate","khata","khaate","khaata","hisab","hisaab","account","udhar","udhaar","bill",
        "list","खाते","खाता","हिसाब","उधार","उधर","बिल","लिस्ट","अकाउंट")
    private val DONE_CORE = set("bas","bass","hogaya","itnahi","khatam","khattam","done","complete","बस","होगया","खत्म","ख़त्म","डन","कम्पलीट")
    /**
     * Filler and politeness tokens allowed around a command; ACCOUNT and DONE_CORE are added so
     * they also pass the vocabulary check in kind.
     */
    private val HELP = set(
        "de","do","dena","dijiye","dijie","deejiye","dedo","dede",
        "kar","karo","kardo","karde","kr","kro","krdo","krde","karke","kar ke","krke","karna","karni","karo ji",
        "lo","le","lena","liya","diya",
        "ho","gaya","gya","hai","hain","bhai","bhaiya","ji","yaar","yar","abhi","ab","to","toh","please","plz",
        "jaldi","zara","jara","sab","sabko","saara","sara","sare","saare","poora","pura",
        "itna","yahi","इतना","यही","isko","ise","isse","inko",
        "ye","yeh","wo","woh","mein","me","main","mai","ka","ki","ke","ek","saath","sath","milake","milakar","mila","jodkar",
        "total","totel","kul","aur","haan","han","ha","ok","okay","theek","thik","chalo","achha","acha","accha","arre","are",
        "bas","hi","hee","sahi","seedha","sidha","na",
        "दे","दो","देना","दीजिए","दीजिये","देदो","देदे","कर","करो","करदो","करदे","करके","कर के","करना",
        "लो","ले","लेना","हो","गया","है","हैं","भाई","भैया","जी","यार","अभी","अब","तो","ज़रा","जरा","जल्दी",
        "सब","सबको","सारा","सारे","पूरा","इसको","इसे","इनको","ये","यह","वो","में","मे","का","की","के","एक","साथ",
        "मिलाके","मिलाकर","मिला","जोड़कर","टोटल","कुल","और","हाँ","हां","हा","ओके","ठीक","चलो","अच्छा","अरे","बस","ही","सही","सीधा","ना"
    ) + ACCOUNT + DONE_CORE
    private val NEG = set("nahi","nahin","nai","nhi","mat","mt","matt","नहीं","नही","मत","not","dont","na mat")
    private val MORE = set("kuch","kuchh","कुछ","nahi","nahin","nai","nhi","नहीं","नही")
    /**
     * Done phrases count only as consecutive tokens, since a word like gaya or hi on its own is
     * just filler.
     */
    private val MULTI_DONE = listOf("ho gaya","ho gya","itna hi","हो गया","इतना ही").map(::toWords)
    /**
     * Save tokens that are not also filler or MORE words, so a token shared with HELP never marks
     * a save by itself.
     */
    private val SAVE_VERB = SAVE_CORE - HELP - MORE

    // "mat" always negates; "nahi"/"not" only when there is no save verb or one sits right next to it
    private fun negatesTheVerb(ws: List<String>): Boolean {
        if (ws.any { it in set("mat","mt","matt","मत") }) return true
        // Example: the tokens jod do aur kuch nahi give neg [4] and save [0]; the distance is 4,
        // so nahi reads as 'nothing more', not as negation.
        val neg = ws.indices.filter { ws[it] in set("nahi","nahin","nai","nhi","नहीं","नही","not","dont") }
        if (neg.isEmpty()) return false
        val save = ws.indices.filter { ws[it] in SAVE_VERB }
        // A lone nahi with no save verb counts as negation.
        if (save.isEmpty()) return true
        return save.any { s -> neg.any { kotlin.math.abs(s - it) <= 1 } }
    }

    enum class Kind { SAVE, DONE }
    fun kind(text: String): Kind? {
        val ws = toWords(text)
        // Longer texts are treated as something other than a bare command.
        if (ws.isEmpty() || ws.size > 9) return null
        // Any digit or rupee sign means the text carries an amount.
        if (ws.any { s -> s.any { it.isDigit() } || s == "₹" }) return null
        if (negatesTheVerb(ws)) return null
        val hasSave = ws.any { it in SAVE_VERB } || (ws.any { it in DAL_LATIN } && ws.any { it in ACCOUNT })
        // Multi-word done phrases are matched on a sliding window; when a phrase is longer than
        // the text, the range is empty.
        val hasDone = ws.any { it in DONE_CORE } || MULTI_DONE.any { ph ->
            (0..ws.size - ph.size).any { ws.subList(it, it + ph.size) == ph }
        }
        if (!hasSave && !hasDone) return null
        // Every token must be known vocabulary, so a single item name rejects the text; dal passes
        // only alongside an account word.
        if (!ws.all { it in SAVE_CORE || it in HELP || it in MORE || (it in DAL_LATIN && ws.any { a -> a in ACCOUNT }) }) return null
        // Tokens outside HELP and SAVE_CORE that ItemParser.numberOnly reads as a number also
        // reject the text.
        if (ws.any { it !in HELP && it !in SAVE_CORE && ItemParser.numberOnly(it) != null }) return null
        if (!hasSave && ws.all { it in set("total","totel","kul","टोटल","कुल","sab","सब","kitna","कितना") }) return null
        // Save outranks done, so bas jodo yields SAVE.
        return if (hasSave) Kind.SAVE else Kind.DONE
    }
}
