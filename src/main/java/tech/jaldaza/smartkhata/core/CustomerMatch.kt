/*
 * Narrows pairs by their second element to names matching spoken words. It tries three
 * progressively looser tiers and returns the first tier that is not empty, so a looser tier is
 * never mixed with a stricter one.
 */
package tech.jaldaza.smartkhata.core

/**
 * Shared customer-matching logic. Word-by-word exact names win; otherwise names containing
 * every spoken word; otherwise names sharing any spoken word of at least three letters.
 * Words are compared via [ItemParser.sameItem].
 */
object CustomerMatch {

    private fun words(s: String): List<String> =
        ItemParser.normalize(s).split(' ').filter { it.isNotBlank() && it != "," }

    /** Candidates whose name (the second of each pair) matches [spoken]. */
    fun find(all: List<Pair<String, String>>, spoken: String): List<Pair<String, String>> {
        val sw = words(spoken)
        // Blank or comma-only speech yields no words and therefore no candidates.
        if (sw.isEmpty()) return emptyList()
        val exact = all.filter { (_, name) ->
            val nw = words(name)
            // The exact tier is positional: "ram kumar" matches "ram kumar" but not "kumar ram",
            // which falls through to the containing tier.
            nw.size == sw.size && nw.indices.all { ItemParser.sameItem(nw[it], sw[it]) }
        }
        if (exact.isNotEmpty()) return exact
        val containing = all.filter { (_, name) ->
            val nw = words(name)
            sw.all { w -> nw.any { ItemParser.sameItem(it, w) } }
        }
        if (containing.isNotEmpty()) return containing
        return all.filter { (_, name) ->
            val nw = words(name)
            // Words under three letters are ignored here, so a lone "ra" matches nothing in this
            // tier.
            sw.any { w -> w.length >= 3 && nw.any { ItemParser.sameItem(it, w) } }
        }
    }
}
