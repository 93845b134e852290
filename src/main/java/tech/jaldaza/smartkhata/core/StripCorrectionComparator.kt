/*
 * Orders strings longest first by comparing b's length with a's.
 */
package tech.jaldaza.smartkhata.core

internal class StripCorrectionComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
