/*
 * Resolves a spoken or typed product phrase in English, Hindi or mixed script to a catalog entry.
 * It reduces every name, Hindi name and alias to a phonetic key and keeps those keys in three
 * indexes. match checks these in order: whole-phrase lookups first, then the key of the content
 * words alone, then the nearest key by a weighted sound distance. ambiguous runs the same search
 * but returns the equally good candidates instead of one winner. All indexes are filled once in
 * the constructor and never change afterwards, so new items require building a new catalog.
 */
package tech.jaldaza.smartkhata.core

import java.text.Normalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Shop entries and master entries are indexed together, and a rank decides which one wins when two
 * of them produce the same key: shop is 0, master entries with category "generic" are 1, and all
 * other master entries are 2.
 */
class ProductCatalog(
    master: List<Entry> = emptyList(),
    shop: List<Entry> = emptyList(),
) {
    /**
     * One product as read from the master JSON; price is in paise, and shop is forced to true for
     * indexed copies of shop-list entries.
     */
    @Serializable
    data class Entry(
        val name: String,
        val name_hi: String = "",
        val aliases: List<String> = emptyList(),
        val unit: String = "",
        val price_paise: Long = 0,
        val category: String = "",
        val id: String = "",
        val shop: Boolean = false,
    ) {
        /**
         * Any lang other than "en" returns the Hindi name, but a blank Hindi name falls back to
         * name.
         */
        fun display(lang: String): String = if (lang == "en" || name_hi.isBlank()) name else name_hi
    }

    /**
     * One indexed spelling: the phonetic key it produced, the entry it points to, and the entry's
     * rank (lower wins).
     */
    private class Key(val key: String, val entry: Entry, val rank: Int)

    /**
     * JSON root shape for parseMaster: an object whose "items" array holds entries; a missing
     * array gives an empty list.
     */
    @Serializable
    private data class MasterFile(val items: List<Entry> = emptyList())

    /**
     * Phonetic key to best-ranked Key; on equal rank the first one indexed stays, because
     * replacement needs a strictly lower rank.
     */
    private val exact = HashMap<String, Key>()
    /**
     * Plain-text phrase to Key, only for names whose phonetic key collides with a filler word's
     * key, so they can still be found when spoken verbatim.
     */
    private val exactWord = HashMap<String, Key>()
    /**
     * Every non-filler key of length two or more, duplicates included, scanned linearly by the
     * fuzzy matchers.
     */
    private val all = ArrayList<Key>()

    /**
     * The shop list exactly as passed in; only the indexed copies get shop = true, so these
     * entries keep whatever flag they arrived with.
     */
    val shopItems: List<Entry> = shop

    init {
        index(master, shop = false)
        // Index order does not decide the winner; rank does, so shop entries replace master
        // entries with the same key even though they are indexed second.
        index(shop, shop = true)   // shop items get rank 0 and win over master entries
    }

    /**
     * Ignores this instance's data and builds a new catalog from both lists, re-indexing
     * everything.
     */
    fun withShop(items: List<Entry>, master: List<Entry>): ProductCatalog =
        ProductCatalog(master, items)

    // exact whole-phrase lookups first, then a fuzzy match on the words that are not fillers
    fun match(spoken: String): Entry? {
        // Splitting on whitespace and punctuation runs, including curly quotes and dashes, turns
        // "chawal, do" into ["chawal", "do"].
        val words = spoken.split(Regex("[\\s,.!?\"“”'‘’—–-]+")).filter { it.isNotBlank() }
        // Content words are those whose key is not a filler key and that are not in
        // NON_ITEM_WORDS.
        val cw = words.filter { phonetic(it) !in STOP_KEYS && !isNonItemWord(it) }
        // This comes before the empty-content check so that a product whose name sounds like a
        // filler is still found when the whole phrase is exactly that name.
        exactWord[plain(spoken)]?.let { return it.entry }
        if (cw.isEmpty()) return null   // all words are fillers — never fuzzy-match
        // The whole phrase, fillers included, is tried first, so an alias that contains a filler
        // word still matches exactly.
        exact[phonetic(spoken)]?.let { return it.entry }
        // Keys drop spaces, so joining the content words gives the same key as the indexed
        // multi-word name; for example "toor dal" and "tur dal" both become "turdal".
        val k = phonetic(cw.joinToString(" "))
        return matchKey(k)
    }

    /**
     * Returns two or three entries with distinct names when the fuzzy search ties between them,
     * and an empty list when there is an exact hit or no tie. Unlike match, it never returns a
     * single winner.
     */
    fun ambiguous(spoken: String): List<Entry> {
        val cw = spoken.split(Regex("[\\s,.!?\"“”'‘’—–-]+"))
            .filter { it.isNotBlank() && phonetic(it) !in STOP_KEYS && !isNonItemWord(it) }
        if (cw.isEmpty()) return emptyList()
        val k = phonetic(cw.joinToString(" "))
        // An exact hit on either the whole phrase or the content-word key means there is nothing
        // to ask about.
        if (exact.containsKey(phonetic(spoken)) || exact.containsKey(k)) return emptyList()
        // This uses the same tolerance as matchKey: keys of 8 or more characters allow distance 2,
        // keys of 4 to 7 allow 1, and shorter keys allow no fuzzy match. Because dist > 0 implies
        // k.length >= 4, the k[0] access below always has a character to read.
        val dist = when { k.length >= 8 -> 2; k.length >= 4 -> 1; else -> 0 }
        if (dist == 0) return emptyList()
        // Candidates are pre-filtered by length difference and an identical first letter before
        // the more costly distance is computed.
        val hits = all.asSequence()
            .filter { kotlin.math.abs(it.key.length - k.length) <= dist && it.key[0] == k[0] }
            .map { it to soundDist(it.key, k, dist) }
            .filter { it.second <= dist }
            .toList()
        // Only the closest distance survives, and among those only the best rank, so one shop item
        // at distance 1 suppresses master items at distance 1.
        val bestD = hits.minOfOrNull { it.second } ?: return emptyList()
        val top = hits.filter { it.second == bestD }
        val bestRank = top.minOf { it.first.rank }
        val picks = top.filter { it.first.rank == bestRank }.map { it.first.entry }
        // The same product can appear under several keys (name, Hindi name, aliases), so
        // duplicates are collapsed by lowercase name before counting.
        val distinct = picks.distinctBy { it.name.lowercase() }
        return if (distinct.size >= 2) distinct.take(3) else emptyList()
    }

    /**
     * Fuzzy fallback for a content-word key, returning the single nearest entry or null.
     */
    private fun matchKey(k: String): Entry? {
        // keys shorter than 2 and filler keys are never fuzzy-matched
        if (k.length < 2 || k in STOP_KEYS) return null
        // The exact index is checked again here because k is the content-word key, which can
        // differ from the whole-phrase key tried earlier.
        exact[k]?.let { return it.entry }
        // For example, "kavel" (length 5) allows distance 1 and reaches "kaval" through the a/e
        // vowel swap, while "dud" (length 3) must match exactly.
        val max = when { k.length >= 8 -> 2; k.length >= 4 -> 1; else -> 0 }
        if (max == 0) return null
        var best: Key? = null
        var bestD = Int.MAX_VALUE
        // Linear scan over every key; a tie on distance goes to the lower rank, and among equal
        // ranks the first key scanned stays.
        for (c in all) {
            if (kotlin.math.abs(c.key.length - k.length) > max) continue
            if (c.key[0] != k[0]) continue
            val d = soundDist(c.key, k, max)
            if (d > max) continue
            // on equal distance the lower rank (shop, then generic) wins
            if (d < bestD || (d == bestD && c.rank < (best?.rank ?: Int.MAX_VALUE))) { bestD = d; best = c }
        }
        return best?.entry
    }

    /**
     * Adds every spelling of each entry to the indexes. Blank Hindi names, or keys shorter than 2,
     * add nothing.
     */
    private fun index(list: List<Entry>, shop: Boolean) {
        for (e0 in list) {
            // A copy is made so the shop flag is set on what match returns without changing the
            // caller's objects.
            val e = if (shop) e0.copy(shop = true) else e0
            val rank = when {
                shop -> 0
                e.category == "generic" -> 1
                else -> 2
            }
            // The name, Hindi name and each alias are keyed independently, so any of them can lead
            // to the entry.
            for (s in listOf(e.name, e.name_hi) + e.aliases) {
                val k = phonetic(s)
                // Such a key never enters exact or all, because otherwise a spoken filler like
                // "do" would match the product.
                if (k.length >= 2 && k in STOP_KEYS) {   // never key a filler word
                    // a name whose key equals a filler's key is matched only as the whole plain phrase
                    val w = plain(s)
                    // The exactWord route is skipped when the plain text itself is a filler or a
                    // non-item word, since then the product could never be told apart from filler
                    // speech.
                    if (w.isNotEmpty() && w !in STOP_PLAIN && !isNonItemWord(w)) {
                        val ew = exactWord[w]
                        if (ew == null || rank < ew.rank) exactWord[w] = Key(k, e, rank)
                    }
                    continue
                }
                // One-letter keys are too unspecific to index.
                if (k.length < 2) continue
                val ki = Key(k, e, rank)
                val old = exact[k]
                // Every key still goes into all below, even when it loses the exact slot, so fuzzy
                // matching can reach lower-ranked entries.
                if (old == null || rank < old.rank) exact[k] = ki
                all.add(ki)
            }
        }
    }

    companion object {
        private const val VOWELS = "aeiou"

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Any parse or shape failure gives an empty list instead of throwing; fields not declared
         * in Entry are ignored.
         */
        fun parseMaster(text: String): List<Entry> = runCatching {
            json.decodeFromString(MasterFile.serializer(), text).items
        }.getOrDefault(emptyList())

        // Filler words (affirmations, verbs, particles, amount words) that never name an item on their own.
        val STOP_WORDS: Set<String> = setOf(
            "haan", "han", "haa", "ha", "haanji", "hanji", "ji", "yes", "yeah", "ok",
            "okay", "theek", "thik", "sahi", "nahi", "nahin", "nai", "na", "no", "nope", "bas", "likh", "likho",
            "likhna", "likhdo", "do", "kar", "karo", "kardo", "ka", "ki", "ke", "wala", "wali", "wale", "aur", "or",
            "and", "phir", "fir", "achha", "acha", "accha", "hai", "hain", "to", "toh", "bhi", "de", "dena", "lo",
            "le", "chadha", "chadhao", "jodo", "add", "save", "udhar", "jama", "total", "kul", "rupaye", "rupees",
            "rs", "kitna", "kitne", "daam", "dam", "\u0939\u093e\u0901", "\u0939\u093e\u0902", "\u0939\u093e",
            "\u091c\u0940", "\u0939\u093e\u0902\u091c\u0940", "\u0920\u0940\u0915", "\u0938\u0939\u0940",
            "\u0928\u0939\u0940\u0902", "\u0928\u0939\u0940", "\u0928\u093e", "\u092c\u0938", "\u0932\u093f\u0916",
            "\u0932\u093f\u0916\u094b", "\u0932\u093f\u0916\u0928\u093e", "\u0926\u094b", "\u0915\u0930",
            "\u0915\u0930\u094b", "\u0915\u093e", "\u0915\u0940", "\u0915\u0947", "\u0935\u093e\u0932\u093e",
            "\u0935\u093e\u0932\u0940", "\u0935\u093e\u0932\u0947", "\u0914\u0930", "\u092b\u093f\u0930",
            "\u0905\u091a\u094d\u091b\u093e", "\u0939\u0948", "\u0939\u0948\u0902", "\u0924\u094b", "\u092d\u0940",
            "\u0926\u0947", "\u0926\u0947\u0928\u093e", "\u0932\u094b", "\u0932\u0947", "\u091a\u0922\u093c\u093e",
            "\u091a\u0922\u093c\u093e\u0913", "\u091c\u094b\u0921\u093c\u094b", "\u0909\u0927\u093e\u0930",
            "\u091c\u092e\u093e", "\u0915\u0941\u0932", "\u0930\u0941\u092a\u092f\u0947",
            "\u0930\u0941\u092a\u090f", "\u0915\u093f\u0924\u0928\u093e", "\u0915\u093f\u0924\u0928\u0947",
            "\u0926\u093e\u092e",
        )

        /**
         * lazy defers this until first use, after the transliteration maps declared further down
         * exist; computing it eagerly here would call phonetic before those maps are initialized.
         */
        private val STOP_KEYS: Set<String> by lazy { STOP_WORDS.map { phonetic(it) }.toSet() }
        /**
         * The plain form of each filler, compared against plain(name) in index.
         */
        private val STOP_PLAIN: Set<String> by lazy { STOP_WORDS.map { plain(it) }.toSet() }

        // Verbs, auxiliaries and discourse words that are dropped from item phrases; stored without nukta
        // and with chandrabindu folded to anusvara.
        val NON_ITEM_WORDS: Set<String> = setOf(
            "likh", "likho", "likhna", "likhni", "likhta",
            "likhte", "likhti", "likhiye", "likhie", "likhdo", "likha", "likhe", "likhenge", "likhunga", "karna",
            "karni", "karne", "kariye", "kijiye", "karen", "karenge", "karunga", "karta", "karte", "kardo", "kar",
            "karo", "raha", "rahe", "rahi", "rha", "rhe", "rhi", "tha", "thi", "the", "hoga", "hogi", "hai", "hain",
            "ho", "hun", "hu", "hoon", "lena", "dena", "dijiye", "chahiye", "chadhana", "chadhao", "chadha",
            "chadhado", "jodna", "jodo", "daalna", "dalo", "daalo", "udhar", "udhaar", "udhari", "udhaari", "udar",
            "jama", "jamaa", "jamah", "payment", "bolo", "bol", "bola", "boliye", "bolta", "bolte", "bolunga",
            "suno", "suniye", "samjho", "samjha", "samjhe", "samjh", "samajh", "samjhiye", "samjhte", "samajhte",
            "samjhta", "baat", "baaat", "meri", "mera", "mere", "tum", "tumhe", "tumko", "aap", "aapko", "yaar",
            "yar", "aaya", "aya", "aayi", "aai", "aaye", "gaya", "gayi", "ruko", "ruk", "rukiye", "suna", "suni",
            "kaha", "bataya", "batao", "bataiye", "hua", "hui", "hue", "nahi", "chalo", "dekho", "dekhiye", "jaldi",
            "dhire", "aaram", "se", "arre", "are", "arey", "abe", "samjhoo", "kya", "kyu", "kyun", "kyon", "kaise",
            "kaisa", "sahi", "galat", "theek", "thik", "matlab", "bhai", "bhaiya", "ji", "please", "sir", "accha",
            "achha", "acha", "ok", "okay", "haan", "han", "nahi", "nahin", "nhi", "mat", "kuch", "kuchh", "koi",
            "sab", "saara", "sara", "sare", "saare", "pura", "poora", "puri", "list", "suchi", "tu", "too", "tujhe",
            "tujhko", "main", "mai", "maine", "meine", "kahan", "kaha", "kahaan", "knha", "kidhar", "idhar",
            "yahan", "yahaan", "wahan", "wahaan", "kaun", "kaunsa", "kaunsi", "kahanpar", "par", "pr", "pe", "per",
            "shuru", "dobara", "dubara", "dobaara", "phirse", "firse", "kaat", "kaato", "kato", "kaatdo", "hatao",
            "hata", "hatado", "mitao", "mita", "mitado", "cancel", "saaf", "saf", "naye", "sire", "start", "again",
            "over", "total", "hisab", "hisaab", "\u0932\u093f\u0916", "\u0932\u093f\u0916\u094b",
            "\u0932\u093f\u0916\u0928\u093e", "\u0932\u093f\u0916\u0928\u0940", "\u0932\u093f\u0916\u0924\u093e",
            "\u0932\u093f\u0916\u0924\u0947", "\u0932\u093f\u0916\u0924\u0940", "\u0932\u093f\u0916\u093f\u090f",
            "\u0932\u093f\u0916\u093f\u092f\u0947", "\u0932\u093f\u0916\u0926\u094b", "\u0932\u093f\u0916\u093e",
            "\u0932\u093f\u0916\u0947", "\u0932\u093f\u0916\u0947\u0902\u0917\u0947",
            "\u0932\u093f\u0916\u0942\u0902\u0917\u093e", "\u0932\u093f\u0916\u0928\u0947",
            "\u0915\u0930\u0928\u093e", "\u0915\u0930\u0928\u0940", "\u0915\u0930\u0928\u0947",
            "\u0915\u0930\u093f\u090f", "\u0915\u0930\u093f\u092f\u0947", "\u0915\u0940\u091c\u093f\u090f",
            "\u0915\u0940\u091c\u093f\u092f\u0947", "\u0915\u0930\u0947\u0902", "\u0915\u0930\u0947",
            "\u0915\u0930\u0947\u0902\u0917\u0947", "\u0915\u0930\u0942\u0902\u0917\u093e",
            "\u0915\u0930\u0924\u093e", "\u0915\u0930\u0924\u0947", "\u0915\u0930", "\u0915\u0930\u094b",
            "\u0930\u0939\u093e", "\u0930\u0939\u0947", "\u0930\u0939\u0940", "\u0925\u093e", "\u0925\u0940",
            "\u0925\u0947", "\u0939\u094b\u0917\u093e", "\u0939\u094b\u0917\u0940", "\u0939\u0948",
            "\u0939\u0948\u0902", "\u0939\u094b", "\u0939\u0942\u0902", "\u0939\u0942\u0901",
            "\u0932\u0947\u0928\u093e", "\u0926\u0947\u0928\u093e", "\u0926\u0940\u091c\u093f\u090f",
            "\u091a\u093e\u0939\u093f\u090f", "\u091a\u0922\u093c\u093e\u0928\u093e",
            "\u091a\u0922\u093c\u093e\u0913", "\u091a\u0922\u093c\u093e", "\u091c\u094b\u0921\u093c\u0928\u093e",
            "\u091c\u094b\u0921\u093c\u094b", "\u0921\u093e\u0932\u0928\u093e", "\u0921\u093e\u0932\u094b",
            "\u0909\u0927\u093e\u0930", "\u0909\u0927\u0930", "\u0909\u0927\u093e\u0930\u0940",
            "\u0909\u0926\u093e\u0930", "\u091c\u092e\u093e", "\u091c\u092e\u093e\u0902",
            "\u091c\u092e\u093e\u0901", "\u092a\u0947\u092e\u0947\u0902\u091f", "\u092c\u094b\u0932\u094b",
            "\u092c\u094b\u0932", "\u092c\u094b\u0932\u093e", "\u092c\u094b\u0932\u093f\u090f",
            "\u092c\u094b\u0932\u0924\u093e", "\u092c\u094b\u0932\u0924\u0947",
            "\u092c\u094b\u0932\u0942\u0902\u0917\u093e", "\u0938\u0941\u0928\u094b", "\u0938\u0941\u0928",
            "\u0938\u0941\u0928\u093f\u090f", "\u0938\u092e\u091d\u094b", "\u0938\u092e\u091d\u093e",
            "\u0938\u092e\u091d\u0947", "\u0938\u092e\u091d", "\u0938\u092e\u091d\u093f\u090f",
            "\u0938\u092e\u091d\u0924\u0947", "\u0938\u092e\u091d\u0924\u093e", "\u0906\u092f\u093e",
            "\u0906\u0908", "\u0906\u090f", "\u0917\u092f\u093e", "\u0917\u0908", "\u0930\u0941\u0915\u094b",
            "\u0930\u0941\u0915", "\u0930\u0941\u0915\u093f\u090f", "\u0938\u0941\u0928\u093e",
            "\u0938\u0941\u0928\u0940", "\u0915\u0939\u093e", "\u092c\u0924\u093e\u092f\u093e",
            "\u092c\u0924\u093e\u0913", "\u092c\u0924\u093e\u0907\u090f", "\u0939\u0941\u0906",
            "\u0939\u0941\u0908", "\u0939\u0941\u090f", "\u091a\u0932\u094b", "\u0926\u0947\u0916\u094b",
            "\u0926\u0947\u0916\u093f\u090f", "\u091c\u0932\u094d\u0926\u0940", "\u0927\u0940\u0930\u0947",
            "\u0906\u0930\u093e\u092e", "\u0938\u0947", "\u092c\u093e\u0924", "\u092e\u0947\u0930\u0940",
            "\u092e\u0947\u0930\u093e", "\u092e\u0947\u0930\u0947", "\u0924\u0941\u092e",
            "\u0924\u0941\u092e\u094d\u0939\u0947\u0902", "\u0924\u0941\u092e\u0915\u094b", "\u0906\u092a",
            "\u0906\u092a\u0915\u094b", "\u092f\u093e\u0930", "\u0905\u0930\u0947", "\u0905\u092c\u0947",
            "\u0915\u094d\u092f\u093e", "\u0915\u094d\u092f\u094b\u0902", "\u0915\u0948\u0938\u0947",
            "\u0915\u0948\u0938\u093e", "\u0938\u0939\u0940", "\u0917\u0932\u0924", "\u0920\u0940\u0915",
            "\u092e\u0924\u0932\u092c", "\u092d\u093e\u0908", "\u092d\u0948\u092f\u093e", "\u091c\u0940",
            "\u0905\u091a\u094d\u091b\u093e", "\u0939\u093e\u0901", "\u0939\u093e\u0902",
            "\u0928\u0939\u0940\u0902", "\u0928\u0939\u0940", "\u092e\u0924", "\u0915\u0941\u091b",
            "\u0915\u094b\u0908", "\u0938\u092c", "\u0938\u093e\u0930\u093e", "\u0938\u093e\u0930\u0947",
            "\u092a\u0942\u0930\u093e", "\u092a\u0942\u0930\u0940", "\u0932\u093f\u0938\u094d\u091f",
            "\u0938\u0942\u091a\u0940", "\u0936\u0941\u0930\u0942", "\u0926\u094b\u092c\u093e\u0930\u093e",
            "\u0915\u093e\u091f", "\u0915\u093e\u091f\u094b", "\u0939\u091f\u093e\u0913", "\u0939\u091f\u093e",
            "\u092e\u093f\u091f\u093e\u0913", "\u092e\u093f\u091f\u093e", "\u0915\u0948\u0902\u0938\u0932",
            "\u0938\u093e\u092b", "\u0938\u093e\u092b\u093c", "\u0928\u090f", "\u0938\u093f\u0930\u0947",
            "\u091f\u094b\u091f\u0932", "\u0939\u093f\u0938\u093e\u092c", "\u0924\u0942", "\u0924\u0941",
            "\u0924\u0941\u091d\u0947", "\u0924\u0941\u091d\u0915\u094b", "\u092e\u0948\u0902",
            "\u092e\u0948\u0902\u0928\u0947", "\u0915\u0939\u093e\u0901", "\u0915\u0939\u093e\u0902",
            "\u0915\u0939\u093e", "\u0915\u093f\u0927\u0930", "\u0907\u0927\u0930", "\u092f\u0939\u093e\u0901",
            "\u092f\u0939\u093e\u0902", "\u0935\u0939\u093e\u0901", "\u0935\u0939\u093e\u0902",
            "\u0915\u094c\u0928", "\u0915\u094c\u0928\u0938\u093e", "\u0915\u094c\u0928\u0938\u0940",
            "\u092a\u0930", "\u092a\u0947", "\u092a\u094d\u0930",
        ).map {
            // Entries are normalized the same way isNonItemWord normalizes its input (lowercase,
            // nukta removed, chandrabindu folded to anusvara), so both spellings of a word compare
            // equal.
            it.lowercase().replace("\u093c", "").replace('\u0901', '\u0902')
        }.toSet()

        /**
         * Checks a single word only; a phrase containing spaces will not be found.
         */
        fun isNonItemWord(w: String): Boolean =
            w.lowercase().replace("\u093c", "").replace('\u0901', '\u0902').trim() in NON_ITEM_WORDS

        /**
         * Lowercases, strips the nukta, folds chandrabindu, and collapses each run of whitespace
         * or punctuation to one space, so "Haan, ji!" becomes "haan ji".
         */
        private fun plain(s: String): String =
            s.lowercase().trim().replace("\u093c", "").replace('\u0901', '\u0902')
                .replace(Regex("[\\s,.!?\"“”'‘’—–-]+"), " ").trim()

        // Consonants that sound alike and cost less to substitute.
        private val SOUND_GROUPS = listOf(
            "kg", "jz", "td", "pbf", "vbw", "nm", "rd", "rl",
        )
        /**
         * A letter can belong to two groups, so similarity is not transitive: t~d and d~r both
         * hold, but t and r are not similar.
         */
        private fun similar(a: Char, b: Char): Boolean =
            SOUND_GROUPS.any { a in it && b in it }

        // Weighted edit distance: insert/delete = 1, vowel↔vowel = 1, similar consonants = 1,
        // any other substitution = 2. Returns cap + 1 as soon as a whole row exceeds [cap].
        fun soundDist(a: String, b: String, cap: Int = Int.MAX_VALUE): Int {
            // Works on a single rolling row, with prev holding the diagonal cell. For example,
            // soundDist("dal", "tal") is 1 because t and d are similar, while soundDist("pal",
            // "kal") is 2.
            val m = b.length
            // Row 0 is the cost of building the first j characters of b by insertion, one each.
            val d = IntArray(m + 1) { it }
            for (i in 1..a.length) {
                var prev = d[0]
                d[0] = i
                var rowMin = d[0]
                for (j in 1..m) {
                    val tmp = d[j]
                    val sub = when {
                        a[i - 1] == b[j - 1] -> 0
                        a[i - 1] in VOWELS && b[j - 1] in VOWELS -> 1
                        a[i - 1] !in VOWELS && b[j - 1] !in VOWELS && similar(a[i - 1], b[j - 1]) -> 1
                        else -> 2
                    }
                    // The three terms are deletion from a, insertion into a, and substitution or
                    // match.
                    d[j] = minOf(d[j] + 1, d[j - 1] + 1, prev + sub)
                    prev = tmp
                    if (d[j] < rowMin) rowMin = d[j]
                }
                // The minimum of each row never decreases from one row to the next, so once it
                // passes cap the final distance must too; returning cap + 1 lets callers reject
                // the candidate early.
                if (rowMin > cap) return cap + 1
            }
            return d[m]
        }

        // Devanagari → lowercase ASCII transliteration for phonetic keys. An inherent 'a' is
        // added only between two consonants, or before an anusvara or chandrabindu.
        private val VOWEL_SIGN = mapOf(
            'ा' to "a", 'ि' to "i", 'ी' to "i", 'ु' to "u", 'ू' to "u",
            'े' to "e", 'ै' to "ai", 'ो' to "o", 'ौ' to "au",
            'ृ' to "ri", 'ं' to "n", 'ँ' to "n", 'ः' to "h",
            'ॉ' to "o", 'ॅ' to "e",
        )
        private val INDEP = mapOf(
            'अ' to "a", 'आ' to "a", 'इ' to "i", 'ई' to "i", 'उ' to "u", 'ऊ' to "u",
            'ए' to "e", 'ऐ' to "ai", 'ओ' to "o", 'औ' to "au", 'ऋ' to "ri", 'ऑ' to "o", 'ऍ' to "e",
        )
        private val CONS = mapOf(
            'क' to "k", 'ख' to "kh", 'ग' to "g", 'घ' to "gh", 'ङ' to "n",
            'च' to "ch", 'छ' to "chh", 'ज' to "j", 'झ' to "jh", 'ञ' to "n",
            'ट' to "t", 'ठ' to "th", 'ड' to "d", 'ढ' to "dh", 'ण' to "n",
            'त' to "t", 'थ' to "th", 'द' to "d", 'ध' to "dh", 'न' to "n",
            'प' to "p", 'फ' to "f", 'ब' to "b", 'भ' to "bh", 'म' to "m",
            'य' to "y", 'र' to "r", 'ल' to "l", 'व' to "v", 'श' to "sh",
            'ष' to "sh", 'स' to "s", 'ह' to "h", 'ळ' to "l",
        )

        /**
         * Walks the string one char at a time. Consonants append their Latin letters and decide on
         * an inherent "a" by looking at the next char; vowel signs and independent vowels map
         * directly; anything unmapped, such as ASCII, passes through. For example, "मटर" becomes
         * "matar", because a vowel is added after म and ट but none after the final र.
         */
        fun translit(s: String): String {
            // NFD splits precomposed nukta letters into base plus nukta, so removing the nukta
            // maps both forms to the base consonant.
            val t = Normalizer.normalize(s, Normalizer.Form.NFD).replace("\u093c", "")
            val out = StringBuilder()
            var i = 0
            while (i < t.length) {
                val c = t[i]
                val cons = CONS[c]
                if (cons != null) {
                    out.append(cons)
                    val nx = t.getOrNull(i + 1)
                    when {
                        nx == '\u094d' -> i++                              // half-form → no inherent a
                        nx == 'ं' || nx == 'ँ' -> out.append('a')         // nasal follows → inherent a
                        nx != null && nx in VOWEL_SIGN -> {}               // sign follows
                        nx != null && nx in CONS -> out.append('a')        // consonant follows → inherent a
                    }
                } else when {
                    c in VOWEL_SIGN -> out.append(VOWEL_SIGN.getValue(c))
                    c in INDEP -> out.append(INDEP.getValue(c))
                    c == '\u094d' -> {}
                    else -> out.append(c)
                }
                i++
            }
            return out.toString()
        }

        // Canonicalizes any script/spelling variant of a name to one matcher key.
        fun phonetic(s: String): String {
            // Transliterates first, so the same word in either script converges. "दूध" becomes
            // "dudh" and "doodh" becomes "dood" through the dh→d rule; both end as "dud". The
            // replacements are applied in order: c→k runs before kh→k, so "ch" ends as "k", and
            // "chawal" becomes "kaval".
            val t = translit(VoiceParser.toAsciiDigits(s.lowercase().trim()))
                .replace(Regex("[^a-z0-9]"), "")
                .replace("ph", "f").replace("w", "v").replace("z", "j").replace("q", "k")
                .replace("ck", "k").replace("c", "k").replace("kh", "k").replace("gh", "g")
                .replace("th", "t").replace("dh", "d").replace("bh", "b").replace("sh", "s")
                .replace("kk", "k").replace("x", "ks").replace("y", "i")
                .replace("ee", "i").replace("oo", "u").replace("ou", "o").replace("au", "o")
                .replace("ai", "e").replace("ei", "e")
                .replace(Regex("(.)\\1+"), "$1")
                .replace("aa", "a")
            // The suffix trims below apply only to keys longer than three characters, so short
            // keys like "dud" keep their ending.
            var k = t
            if (k.length > 3) k = k.removeSuffix("h")
            // A final "a" is dropped, so "chana" and "चना" (transliterated "chana") both reduce to
            // "kan".
            if (k.length > 3 && k.endsWith("a")) k = k.dropLast(1)
            // a trailing "ji" on longer keys becomes "g"
            if (k.length > 4 && k.endsWith("ji")) k = k.dropLast(2) + "g"
            return k
        }

        /**
         * Plain Levenshtein distance with unit costs and the same rolling row and cap + 1 early
         * exit as soundDist, without the vowel or sound-group weighting.
         */
        fun lev(a: String, b: String, cap: Int = Int.MAX_VALUE): Int {
            val m = b.length
            val d = IntArray(m + 1) { it }
            for (i in 1..a.length) {
                var prev = d[0]
                d[0] = i
                var rowMin = d[0]
                for (j in 1..m) {
                    val tmp = d[j]
                    d[j] = minOf(
                        d[j] + 1,
                        d[j - 1] + 1,
                        prev + if (a[i - 1] == b[j - 1]) 0 else 1,
                    )
                    prev = tmp
                    if (d[j] < rowMin) rowMin = d[j]
                }
                if (rowMin > cap) return cap + 1
            }
            return d[m]
        }
    }
}
