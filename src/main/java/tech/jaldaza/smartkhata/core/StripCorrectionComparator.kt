/*
 * Orders strings longest first by comparing b's length with a's.
 */
package tech.jaldaza.smartkhata.core

internal class StripCorrectionComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as String).length, (a as String).length)
}
