/*
 * Maps a spoken utterance to one of a fixed set of actions, first through the owner's taught exact
 * patterns and then through an idf-weighted fuzzy score. At construction, every phrase is reduced
 * to phonetic key tokens with fillers removed, keys claimed by two actions are dropped, and taught
 * keys override bundled ones; the constructor then builds an inverted index and idf weights. match
 * scores every indexed candidate that shares a word with the input, keeps the best score per
 * action and reports the runner-up so decide can apply the threshold and tie-gap test. The
 * companion keeps the bundled base and the current taught map under a lock and republishes a
 * merged shared instance whenever either changes.
 */
package tech.jaldaza.smartkhata.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs
import kotlin.math.ln

/**
 * Action names that Action.of does not recognise are skipped, and all indexes are fixed once init
 * finishes, so changing phrases means building a new instance.
 */
class PhraseMatcher(
    private val phrases: Map<String, List<String>>,
    private val fillers: Collection<String> = emptyList(),
    val threshold: Double = 0.62,
    val tieGap: Double = 0.08,
    // The owner's own phrases. They are tried first as exact patterns and
    // score a flat +TAUGHT_BOOST in fuzzy matching.
    val taught: Map<String, List<String>> = emptyMap(),
) {
    enum class Action {
        CLEAR_ALL_AND_RESTART, REMOVE_ITEM, REMOVE_LAST, ASK_TOTAL, REPEAT_LIST,
        CONFIRM_YES, SAY_NO, CANCEL, CHOOSE_UDHAR, CHOOSE_JAMA, DONE_ADDING,
        FINISH_SAVE, COMPLAINT_REASK, LAST_ENTRY, CUSTOMER_DUE, TODAY_UDHAR,
        TODAY_JAMA, SWITCH_CUSTOMER, CHANGE_PRICE, CHANGE_QTY, PARTIAL_PAYMENT,
        PAUSE, HELP;

        companion object {
            /**
             * Exact, case-sensitive name lookup; a null result is how unknown action names in JSON
             * or taught rows get dropped.
             */
            fun of(s: String): Action? = Action.entries.firstOrNull { it.name == s }
        }
    }

    /**
     * toks holds content tokens only, without slots; weight is the sum of their idf plus SLOT_W
     * when the phrase has an item slot, and it is the precision denominator in match.
     */
    private class Candidate(
        val text: String,
        val action: Action,
        val toks: Set<String>,
        val slot: Boolean,
        val weight: Double,
        val taught: Boolean,
    )

    /**
     * second is the runner-up action with its score, or null with 0.0 when only one action scored.
     */
    data class Match(
        val action: Action?,
        val score: Double,
        val phrase: String,
        val second: Action?,
        val secondScore: Double,
    ) {
        // A match is decisive only when it clears the threshold AND beats any
        // conflicting second action by a margin.
        fun confident(threshold: Double, gap: Double): Boolean =
            action != null && score >= threshold && (second == null || score - secondScore >= gap)
    }

    /**
     * Fillers are run through the same phonetic tokens(), so they compare against tokens in
     * normalised form.
     */
    private val fill: Set<String> = fillers.flatMap { tokens(it) }.toSet()
    private val list = ArrayList<Candidate>()
    private val taughtList = ArrayList<TaughtPattern>()
    /**
     * Content token to positions in list; match gathers every candidate that shares at least one
     * known word with the input.
     */
    private val index = HashMap<String, MutableList<Int>>()
    /**
     * Besides weighting, the key set acts as the known vocabulary for knows() and for the typo
     * search.
     */
    private val idf = HashMap<String, Double>()

    init {
        // Each normalised phrase key (its tokens without fillers) is claimed by
        // exactly one action: a key that appears under two different actions
        // is dropped from both, since it is ambiguous by definition.
        // The owner's TAUGHT phrases lock their keys: bundled phrases with the
        // same key are skipped, so the owner's meaning wins.
        val seen = HashMap<String, Pair<String, Action?>>()
        // Keys of taught patterns; bundled phrases with these keys are skipped in the loop below.
        val locked = HashSet<String>()
        for ((a, ps) in taught) {
            val act = Action.of(a) ?: continue
            for (p in ps) {
                val kt = keyTokens(p)
                if (kt.none { it != SLOT && it !in NUM_SLOTS }) continue  // SLOT-only ≠ decidable
                val k = kt.joinToString(" ")
                if (locked.contains(k)) continue          // first wins
                locked.add(k)
                seen[k] = p to act
                taughtList.add(TaughtPattern(p, act, kt))
            }
        }
        // First-match-wins means the most specific taught pattern must be
        // tried first: more content tokens come earlier.
        if (taughtList.size > 1) taughtList.sortByDescending { t -> t.pat.count { it != SLOT && it !in NUM_SLOTS } }
        for ((a, ps) in phrases) {
            val act = Action.of(a) ?: continue
            for (p in ps) {
                val k = keyTokens(p).joinToString(" ")
                if (k.isEmpty()) continue                 // empty key: nothing to score
                if (locked.contains(k)) continue          // taught wins
                // If "haan" appears under CONFIRM_YES and then SAY_NO, the entry becomes (phrase,
                // null); any later phrase with that key leaves it null, because null never equals
                // an action.
                seen[k] = when (val old = seen[k]) {
                    null -> p to act                      // first phrase for this key
                    else -> if (old.second == act) old else old.first to null
                }
            }
        }
        // Only unambiguous keys survive, each tagged with whether it came from a taught phrase.
        val raw = seen.asSequence().filter { it.value.second != null }.map {
            val (p, a) = it.value
            Triple(p, a!!, keyTokens(p).toSet()) to locked.contains(it.key)
        }.toList()
        // Document frequency over content tokens (slots excluded).
        val df = HashMap<String, Int>()
        for ((r, _) in raw) for (s in r.third - SLOT - NUM_SLOTS) df[s] = (df[s] ?: 0) + 1
        // idf weight: rare words outweigh the common glue they ride with.
        val d = raw.size.coerceAtLeast(1).toDouble()
        // With 10 phrases, a word in one phrase gets ln(10/1+1) ≈ 2.40 and a word in all ten gets
        // ln(2) ≈ 0.69.
        for ((k, v) in df) idf[k] = ln(d / v + 1.0)
        for ((r, isTaught) in raw) {
            val (p, a, t) = r
            val slot = SLOT in t
            val toks = t - SLOT - NUM_SLOTS  // a phrase of slots alone is never indexed
            if (toks.isEmpty()) continue
            // For example, tokens with idf 2.40 and 0.69 plus an item slot give weight 2.40 + 0.69
            // + 2.0 = 5.09.
            val w = toks.sumOf { idf[it] ?: 1.0 } + if (slot) SLOT_W else 0.0
            val i = list.size
            list.add(Candidate(p, a, toks, slot, w, isTaught))
            for (s in toks) index.getOrPut(s) { ArrayList() }.add(i)
        }
    }

    val size: Int get() = list.size

    fun actions(): Set<Action> = list.mapTo(HashSet()) { it.action }

    fun match(text: String): Match {
        // Taught exact patterns are tried first.
        exact(text)?.let { return Match(it.action, 1.0, it.phrase, null, 0.0) }
        // Slot markers typed in the input are ignored, so the input is compared only by its
        // content words.
        val u = keyTokens(text).filter { it != SLOT && it !in NUM_SLOTS }.toSet()
        if (u.isEmpty()) return Match(null, 0.0, "", null, 0.0)
        // Soft gauge: a one-letter typo on a known word of at least four
        // letters still reaches its action. The softened word weighs 0.8.
        val near = HashMap<String, Pair<String, Double>>()
        for (t in u) {
            if (t in idf) near[t] = t to 1.0
            else if (t.length >= 4 && t.none { it.isDigit() }) {
                // The first vocabulary word found in hash order within edit distance 1 is used, so
                // if several words qualify the choice is not fixed.
                idf.keys.asSequence()
                    .filter { abs(it.length - t.length) <= 1 && it.length >= 4
                              && ProductCatalog.lev(it, t, 1) <= 1 }
                    .firstOrNull()?.let { near[t] = it to 0.8 }
            }
        }
        val unknown = u.filterNot { it in near }  // tokens no phrase knows — possibly the item name
        // Each unknown token adds 2.0 to the recall denominator; two unknown words add 4.0.
        val wUnknown = unknown.size * UNKNOWN_W
        val wU = near.values.sumOf { idf[it.first] ?: 1.0 } + wUnknown
        val cands = HashSet<Int>()
        for ((known, _) in near.values) index[known]?.let { cands.addAll(it) }
        // Several spoken tokens can resolve to the same known word: keep all
        // their confidences.
        val map = near.values.groupBy({ it.first }, { it.second })
        // Only typo-softened words, which a slot phrase may treat as its payload.
        val nearOnly = near.values.filter { it.second < 1.0 }.map { it.first }
        val best = HashMap<Action, Pair<Double, String>>()
        for (i in cands) {
            val p = list[i]
            // Soft-matched tokens foreign to a slot phrase count as its payload.
            val extra = if (p.slot) nearOnly.filterNot { it in p.toks }.sumOf { idf[it] ?: 1.0 } else 0.0
            val hasFill = unknown.isNotEmpty() || extra > 0.0
            // A slot phrase with nothing left over to fill the slot is not scored at all.
            if (p.slot && !hasFill) continue
            // Each phrase token scores by its best near match, weighted by idf.
            var mP = 0.0; var mU = 0.0
            for (t in p.toks) map[t]?.let { conf ->
                val c = conf.max(); val w = idf[t] ?: 1.0
                mP += w * c; mU += w * c
            }
            // The slot earns its full weight on the phrase side, and the unknown and extra weight
            // count as covered on the input side.
            if (p.slot && hasFill) { mP += SLOT_W; mU += wUnknown + extra }
            if (mP <= 0.0) continue
            val prec = mP / p.weight
            val rec = mU / wU
            // For precision 0.8 and recall 0.5 the score is 2·0.4/1.3 ≈ 0.615, just below the
            // default threshold of 0.62.
            var score = 2 * prec * rec / (prec + rec)  // harmonic mean
            if (p.taught) score = minOf(1.0, score + TAUGHT_BOOST)
            // Keeps the highest score per action; on a tie the phrase seen first stays.
            if (best[p.action]?.first ?: -1.0 < score) best[p.action] = score to p.text
        }
        val ranked = best.entries.sortedByDescending { it.value.first }
        // No candidate shared a known word, or every one was skipped.
        val top = ranked.firstOrNull() ?: return Match(null, 0.0, "", null, 0.0)
        val sec = ranked.getOrNull(1)
        return Match(top.key, top.value.first, top.value.second, sec?.key, sec?.value?.first ?: 0.0)
    }

    // ----- Taught payload phrases --------------------------------------
    // An exact owner phrase with an optional <item> slot and optional
    // <qty>/<price> slots.
    private class TaughtPattern(val text: String, val action: Action, val pat: List<String>)
    data class Exact(
        val action: Action,
        val phrase: String,
        val slot: String,               // the <item> span, surface words
        val hasNumberSlot: Boolean,     // pattern has a <qty>/<price> slot
        val numbers: List<String> = emptyList(),
    )

    val taughtCount: Int get() = taughtList.size

    // Matches the text against the taught patterns; one <item> spans 1-4 tokens.
    fun exact(text: String): Exact? {
        if (taughtList.isEmpty()) return null
        // Each surface word is paired with its first phonetic token; words whose tokens() result
        // is empty are dropped.
        val tokens = text.replace('।', ' ').split(SPLIT).filter { it.isNotBlank() }
            .mapNotNull { s -> tokens(s).firstOrNull()?.let { s to it } }  // (surface, phonetic)
        // Fillers are skipped for matching, but pos keeps original indices so slot text can still
        // include fillers inside its span.
        val pos = tokens.indices.filter { tokens[it].second !in fill }  // phrase tokens positions
        val u = pos.map { tokens[it].second }
        for (t in taughtList) {
            // cut[i] is the position in u where pattern element i starts; after a successful fit,
            // cut[pat.size] equals u.size.
            val cut = IntArray(t.pat.size + 1)
            if (!fits(t.pat, u, 0, 0, cut)) continue
            val si = t.pat.indexOf(SLOT)
            val slot = if (si < 0) "" else {
                // Cut positions map back to token indices; the slot's words
                // are the surface tokens between them.
                val from = pos[cut[si]]; val to = if (cut[si + 1] < pos.size) pos[cut[si + 1]] else tokens.size
                tokens.subList(from, to).joinToString(" ") { it.first }
            }
            val nums = t.pat.indices.filter { t.pat[it] in NUM_SLOTS }
                .map { tokens[pos[cut[it]]].first }  // surface digit, verbatim
            return Exact(t.action, t.text, slot, t.pat.any { it in NUM_SLOTS }, nums)
        }
        return null
    }

    // <item> spans 1-4 tokens; <qty>/<price> span exactly one digit-bearing
    // token. Backtracking, patterns are short.
    private fun fits(pat: List<String>, u: List<String>, i: Int, j: Int, cut: IntArray): Boolean {
        // Written before each branch, so after backtracking cut holds the split of the path that
        // succeeded.
        cut[i] = j
        if (i == pat.size) return j == u.size
        val p = pat[i]
        return when {
            // Shorter spans are tried first, so the item takes the fewest tokens that still let
            // the rest of the pattern fit.
            p == SLOT -> (1..4).any { j + it <= u.size && fits(pat, u, i + 1, j + it, cut) }
            p in NUM_SLOTS -> j < u.size && u[j].any { it.isDigit() } && fits(pat, u, i + 1, j + 1, cut)
            else -> j < u.size && u[j] == p && fits(pat, u, i + 1, j + 1, cut)
        }
    }

    // A copy of this matcher with the given taught phrases; this instance
    // stays unchanged.
    fun withTaught(t: Map<String, List<String>>) =
        PhraseMatcher(phrases, fillers, threshold, tieGap, t)

    // True when every token of the word is a known phrase word or a filler.
    fun knows(word: String) = tokens(word).all { it in idf || it in fill }

    /**
     * With the default gap of 0.08, a top score of 0.70 against a runner-up of 0.65 yields null.
     */
    fun decide(text: String): Action? = match(text).takeIf { it.confident(threshold, tieGap) }?.action

    // Tokens without fillers: a phrase's dedupe key and pattern.
    private fun keyTokens(s: String): List<String> = tokens(s).filter { it !in fill }

    companion object {
        fun tokens(s: String): List<String> {
            // Removes the Devanagari candrabindu and nukta signs, so spellings with and without
            // them tokenise the same.
            val norm = s.lowercase().replace('।', ' ').replace("\u0901", "").replace("\u093C", "")
            return norm.split(SPLIT).filter { it.isNotBlank() }
                // Phonetic transcoding makes both scripts compare equal here;
                // an empty transcoding keeps the token unchanged.
                .map { t -> if (t == SLOT || t in NUM_SLOTS) t else ProductCatalog.phonetic(t).ifEmpty { t } }
        }
        /**
         * Everything except letters, marks, digits and angle brackets splits tokens, which keeps
         * "<item>" whole.
         */
        private val SPLIT = Regex("[^\\p{L}\\p{M}\\p{N}<>]+")
        // Number slots: each matches one digit-bearing token. Kept out of the
        // index, like SLOT.
        val NUM_SLOTS = setOf("<qty>", "<price>")
        // shared: the read-path instance, with taught phrases merged in.
        @Volatile var shared: PhraseMatcher? = null
        private val lock = Any()
        @Volatile private var bundled: PhraseMatcher? = null   // unmerged base: the resave merge needs it pristine
        @Volatile private var taughtNow: Map<String, List<String>> = emptyMap()

        /**
         * Groups (spoken, action) rows by action in row order, dropping unknown actions and blank
         * phrases.
         */
        fun taughtMap(rows: List<Pair<String, String>>): Map<String, List<String>> {
            val out = LinkedHashMap<String, MutableList<String>>()
            for ((spoken, action) in rows) {
                if (Action.of(action) != null && spoken.isNotBlank()) out.getOrPut(action) { ArrayList() }.add(spoken)
            }
            return out
        }

        /**
         * Writes bundled and shared under the lock so they never pair with a stale taught map.
         */
        fun installBundled(m: PhraseMatcher) = synchronized(lock) { bundled = m; shared = if (taughtNow.isEmpty()) m else m.withTaught(taughtNow) }
        /**
         * Before any bundled base exists, only taughtNow is stored and installBundled applies the
         * merge later.
         */
        fun installTaught(t: Map<String, List<String>>) = synchronized(lock) {
            taughtNow = t
            val snapshot = bundled
            snapshot?.let {
                shared = if (t.isEmpty()) it else it.withTaught(t) // merge exactly once — never re-index over an already-taught base
            }
        }

        /**
         * A missing "actions" object throws; "fillers" is optional, and the threshold and gap take
         * their defaults.
         */
        fun fromJson(json: String): PhraseMatcher {
            val o = Json.parseToJsonElement(json).jsonObject
            val actions = o["actions"]!!.jsonObject.mapValues { (_, v) -> v.jsonArray.map { it.jsonPrimitive.content } }
            val fillers = o["fillers"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            return PhraseMatcher(actions, fillers)
        }

        const val SLOT = "<item>"
        /**
         * Added to taught fuzzy scores and capped at 1.0.
         */
        const val TAUGHT_BOOST = 0.05
        private const val SLOT_W = 2.0     // weight of the slot itself
        private const val UNKNOWN_W = 2.0  // weight of each unknown token
    }
}
