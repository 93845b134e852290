/*
 * Orders strings longest first by comparing b's length with a's.
 */
package tech.jaldaza.smartkhata.core

internal class RemoveTargetComparator : Comparator<String> {
    override fun compare(a: String, b: String) = compareValues(b.length, a.length)
}
