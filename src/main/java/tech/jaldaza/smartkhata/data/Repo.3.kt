/*
 * Builds a Hindi spoken reply about a ledger key's entries, choosing the view from a spec string
 * such as "ago:2", "date:3-15", "day:5", "month", "week" or "jama", and listing entries otherwise.
 * Each entry's timestamp is turned into a date in one fixed zone before filtering, so day
 * boundaries follow that zone and not the device. Single-day views go through speakDay, which
 * reads notes via speakNote, and the finished line is copied into the info from voiceInfo.
 */
package tech.jaldaza.smartkhata.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import tech.jaldaza.smartkhata.core.VoiceFlow

// Voice history reply builder, which turns recent entries into a spoken summary,
// plus its small helpers.
class Repo {
    private val db: AppDb
    val rejectedCount: Flow<Int>

    /**
     * Every branch yields an empty string when nothing matches, so the returned info carries an
     * empty line rather than null.
     */
    suspend fun voiceHistory(key: String, spec: String): VoiceFlow.Info {
        val zone = ZoneId.of("Asia/Calcutta"); val today = LocalDate.now(zone)
        val rows = db.entries().recent(key)
        val line = when {
            spec.startsWith("ago:") -> {
                // A missing or non-numeric count falls back to one day; "ago:2" on 10 March
                // selects entries dated 8 March.
                val days = spec.removePrefix("ago:").toIntOrNull() ?: 1
                val d = today.minusDays(days.toLong())
                speakDay(rows.filter { dayOf(zone, it) == d }, d.dayOfMonth, d.monthValue)
            }
            spec.startsWith("date:") -> {
                // The spec is month then day, so "date:3-15" gives mo=3, day=15; an unparsable
                // part becomes 0, which matches no date.
                val parts = spec.removePrefix("date:").split("-")
                val mo = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val day = parts.getOrNull(1)?.toIntOrNull() ?: 0
                val sameDay = rows.filter { val d = dayOf(zone, it); d.monthValue == mo && d.dayOfMonth == day }
                // Only the latest year with entries on that month and day is spoken, so older
                // years on the same date are left out.
                val latestYear = sameDay.maxOfOrNull { dayOf(zone, it).year }
                val hit = if (latestYear == null) emptyList() else sameDay.filter { dayOf(zone, it).year == latestYear }
                speakDay(hit, day, mo)
            }
            spec.startsWith("day:") -> {
                // Matches that day of month in any month or year, and passes a null month so
                // speakDay names only the day.
                val day = spec.substringAfter(":").toIntOrNull() ?: 0
                val hit = rows.filter { dayOf(zone, it).dayOfMonth == day }
                speakDay(hit, day, null)
            }
            spec == "month" -> {
                val mine = rows.filter { val d = dayOf(zone, it); d.year == today.year && d.month == today.month }
                if (mine.isEmpty()) ""
                else {
                    val misu = mine.filter { it.type == "UDHAR" }.sumOf { it.amount }
                    val aayi = mine.filter { it.type == "JAMA" }.sumOf { it.amount }
                    "इस महीने उधार $misu रुपये, जमा $aayi रुपये।"
                }
            }
            spec == "week" -> {
                // Keeps entries dated on or after today minus seven, which is eight calendar days
                // counting today.
                val mine = rows.filter { !dayOf(zone, it).isBefore(today.minusDays(7)) }
                if (mine.isEmpty()) ""
                else {
                    val misu = mine.filter { it.type == "UDHAR" }.sumOf { it.amount }
                    val aayi = mine.filter { it.type == "JAMA" }.sumOf { it.amount }
                    "पिछले हफ्ते उधार $misu रुपये, जमा $aayi रुपये।"
                }
            }
            spec == "jama" -> {
                // The first four payments in the order rows holds them.
                val pays = rows.filter { it.type == "JAMA" }.take(4)
                if (pays.isEmpty()) ""
                else "जमा: " + pays.joinToString(", ") { "${dayOf(zone, it).dayOfMonth} तारीख ${it.amount} रुपये" }
            }
            else -> { // fallback: latest entries
                val last = rows.take(5)
                if (last.isEmpty()) ""
                else last.joinToString("। ") { "${dayOf(zone, it).dayOfMonth} तारीख ${kind(it)} ${it.amount} रुपये" }
            }
        }
        return voiceInfo(key).copy(line = line)
    }

    private fun dayOf(zone: java.time.ZoneId, e: EntryEntity) =
        java.time.Instant.ofEpochMilli(e.createdAtMs).atZone(zone).toLocalDate()

    private fun kind(e: EntryEntity) = if (e.type == "JAMA") "जमा" else "उधार"

    /**
     * A month outside 1..12 yields an empty string.
     */
    private fun monthHi(month: Int): String = listOf(
        "जनवरी", "फरवरी", "मार्च", "अप्रैल", "मई", "जून",
        "जुलाई", "अगस्त", "सितंबर", "अक्टूबर", "नवंबर", "दिसंबर"
    ).getOrElse(month - 1) { "" }

    /** A ledger note read as speech: rupee signs, "×" and "=" become words, units go Hindi, capped at 70 chars. */
    private fun speakNote(note: String): String {
        val s = note.trim().replace(";", "। ")
        // For "2 kg × ₹40 = ₹80" this match becomes " 40 रुपये, कुल 80 रुपये", and the kg step
        // below then gives "2 किलो 40 रुपये, कुल 80 रुपये".
        val grand = Regex("""(?i)\s*[x×]\s*₹\s*(\d+)\s*=\s*₹\s*(\d+)""")
            .replace(s) { " ${it.groupValues[1]} रुपये, कुल ${it.groupValues[2]} रुपये" }
        return grand.replace("₹", " रुपये ")
            .replace("=", " ").replace("×", " ")
            .replace(Regex("(?i)\\bpackets?\\b"), "पैकेट")
            .replace(Regex("(?i)\\bkg\\b"), "किलो")
            .replace(Regex("रुपये\\s+रुपये"), "रुपये")
            .replace(Regex("\\s+"), " ").trim().take(70)
    }

    private fun speakDay(hit: List<EntryEntity>, day: Int, month: Int?): String {
        if (hit.isEmpty()) return ""
        // The range check keeps monthHi from returning its empty fallback here.
        val what = if (month != null && month in 1..12) "$day ${monthHi(month)} को " else "$day तारीख को "
        val lines = hit.take(3).map { x ->
            val what2 = speakNote(x.note)
            if (what2.isEmpty()) "${kind(x)} ${x.amount} रुपये" else what2
        }
        // Only three entries are read; this phrase marks that more exist.
        val tail = if (hit.size > 3) "। और भी सामान था" else ""
        val out = what + lines.joinToString("। ") + tail
        // Cap long spoken history.
        return if (out.length > 180) out.take(160).trim() + "। और भी लिखा है।" else out
    }

}
