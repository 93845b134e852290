/*
 * Loads a language pack from a JSON string holding a "phrases" object and a "keywords" object. It
 * exposes lowercased keyword sets and number maps for parsing, plus reply templates. phrase fills
 * {name}-style placeholders, while balanceLine and savedLine pick a template key from the sign of
 * a balance. The companion merges several packs into one VoiceParser.
 */
package tech.jaldaza.smartkhata.voice

import org.json.JSONObject
import tech.jaldaza.smartkhata.core.VoiceParser

/**
 * A language pack: the user-facing phrases plus the vocabulary the
 * parser understands.
 */
class VoicePack(json: String) {
    private val phrases: Map<String, String>
    val udhar: Set<String>
    val jama: Set<String>
    val filler: Set<String>
    val numbers: Map<String, Long>
    val multipliers: Map<String, Long>

    init {
        val o = JSONObject(json)

        val p = o.getJSONObject("phrases")
        phrases = p.keys().asSequence().associateWith { p.getString(it) }

        val k = o.getJSONObject("keywords")
        // A missing keyword array gives an empty set, and every entry is lowercased.
        fun initSet(n: String) = k.optJSONArray(n)?.let { arr -> (0 until arr.length()).map { arr.getString(it).lowercase() }.toSet() } ?: emptySet()
        fun initMap(n: String): Map<String, Long> {
            val obj = k.optJSONObject(n) ?: return emptyMap()
            // Keys are lowercased, so keys that differ only in case collapse and the later one in
            // iteration wins.
            return obj.keys().asSequence().associate { it.lowercase() to obj.getLong(it) }
        }

        udhar = initSet("udhar")
        jama = initSet("jama")
        filler = initSet("filler")
        numbers = initMap("numbers")
        multipliers = initMap("multipliers")
    }

    fun phrase(key: String, vararg args: Pair<String, Any>): String {
        // An unknown key yields an empty string; otherwise each {n} is replaced in argument order.
        var s = phrases[key] ?: return ""
        for ((n, v) in args) s = s.replace("{$n}", v.toString())
        return s
    }

    fun has(key: String) = phrases.containsKey(key)

    fun balanceLine(name: String, balance: Long): String = when {
        balance > 0 -> phrase("balance_due", "name" to name, "amount" to balance)
        // A negative balance is shown as a positive amount, so -50 fills "amount" with 50.
        balance < 0 -> phrase("balance_advance", "name" to name, "amount" to -balance)
        else -> phrase("balance_clear", "name" to name)
    }

    fun savedLine(type: String, amount: Long, newBalance: Long): String = when {
        // A zero balance is checked first, so it picks saved_clear for either type.
        newBalance == 0L -> phrase("saved_clear", "amount" to amount)
        type == "UDHAR" -> phrase("saved_udhar", "amount" to amount, "balance" to newBalance)
        newBalance < 0 -> phrase("saved_jama_advance", "amount" to amount, "balance" to -newBalance)
        else -> phrase("saved_jama", "amount" to amount, "balance" to newBalance)
    }

    /**
     * Map plus overwrites, so when packs share a number word, the pack later in the collection
     * supplies its value.
     */
    companion object {
        /** Build the engine's parser from all packs, so it understands every language. */
        fun parser(packs: Collection<VoicePack>): VoiceParser = VoiceParser(
            packs.flatMap { it.udhar }.toSet(),
            packs.flatMap { it.jama }.toSet(),
            packs.fold(emptyMap<String, Long>()) { acc, pack -> acc + pack.numbers },
            packs.fold(emptyMap<String, Long>()) { acc, pack -> acc + pack.multipliers },
            packs.flatMap { it.filler }.toSet()
        )
    }
}
