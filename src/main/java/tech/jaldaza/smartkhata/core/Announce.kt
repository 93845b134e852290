/*
 * Supplies fixed spoken prompts in English or Hindi, picked by a language code. Each function
 * returns a ready string and keeps no state, so calls can come in any order.
 */
package tech.jaldaza.smartkhata.core

/**
 * Hardcoded spoken lines in both languages. The language code is passed in
 * ("en" for English, anything else for Hindi).
 *
 * Usage: Announce.face(languageExtra, "closer") etc.
 */
object Announce {
    /**
     * Only the exact lowercase code "en" picks English; "EN", "en-IN", an empty code and every
     * other value fall through to Hindi.
     */
    fun english(code: String): Boolean = code == "en"

    /** "speak after the beep". */
    fun afterBeep(code: String): String = if (english(code)) "After the beep, speak."
                                          else "बीप के बाद बोलिए।"

    /** "Trying to understand". */
    fun understanding(code: String): String = if (english(code)) "Trying to understand."
                                              else "समझने की कोशिश कर रहा हूँ।"

    // Face-capture guidance lines; an unknown key gives an empty string.
    fun face(code: String, key: String): String {
        // The language is checked once here, so each branch below only chooses between its two
        // fixed strings.
        val en = english(code)
        // Keys match exactly and case-sensitively, so "Center" or any unknown key returns the
        // empty string and leaves the caller nothing to speak.
        return when (key) {
            "center" -> if (en) "Look straight at the phone." else "सीधे फ़ोन की तरफ़ देखिए।"
            "closer" -> if (en) "Come a little closer." else "थोड़ा पास आइए।"
            "up"     -> if (en) "Look a little up." else "थोड़ा ऊपर देखिए।"
            "done"   -> if (en) "Done. Save this face." else "हो गया। अब सेव कीजिए।"
            "down"   -> if (en) "Look a little down." else "थोड़ा नीचे देखिए।"
            "hold"   -> if (en) "Hold still." else "रुकिए, ऐसे ही रहिए।"
            "left"   -> if (en) "Turn your face a little left." else "चेहरा थोड़ा बाईं तरफ़ घुमाइए।"
            "only"   -> if (en) "Only a real person's face." else "सिर्फ़ इंसान का चेहरा।"
            "turn"   -> if (en) "Turn a little more. The photo is taken by itself." else "थोड़ा और घुमाइए। फोटो अपने आप ले ली जाएगी।"
            "right"  -> if (en) "Turn your face a little right." else "चेहरा थोड़ा दाईं तरफ़ घुमाइए।"
            else     -> ""
        }
    }
}
