/*
 * Holds the supported languages in a fixed order for lookup by code.
 */
package tech.jaldaza.smartkhata.lang

import java.util.Locale

/** The languages the kiosk knows. The first entry is the default,
 *  and byCode falls back to it for unknown codes. */
object Languages {
    val all: List<AppLanguage> = listOf(
        AppLanguage("hi", "हिन्दी", Locale("hi", "IN"), "hi-IN"),
        AppLanguage("en", "English", Locale("en", "IN"), "en-IN"),
    )

    val default: AppLanguage get() = all.first()

    /**
     * Matching is exact and case-sensitive, so null or "HI" gets the first entry.
     */
    fun byCode(code: String?): AppLanguage =
        all.firstOrNull { it.code == code } ?: default
}
