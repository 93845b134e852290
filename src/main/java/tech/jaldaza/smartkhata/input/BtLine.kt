/*
 * Turns one raw reader line into a UID by trimming whitespace and NUL padding and requiring a
 * case-insensitive "UID:" prefix.
 */
package tech.jaldaza.smartkhata.input

import tech.jaldaza.smartkhata.core.Uid

object BtLine {
    /**
     * One serial line from the reader → normalized UID, or null when the
     * line does not start with "UID:". Everything after "UID:" is passed to
     * Uid.normalize.
     */
    fun parse(line: String): String? {
        val t = line.trim().trim('\u0000')
        if (!t.startsWith("UID:", ignoreCase = true)) return null
        return Uid.normalize(t.substring(4))
    }
}
