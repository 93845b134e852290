/*
 * Orders strings longest first by comparing b's length with a's.
 */
package tech.jaldaza.smartkhata.core

internal class RemoveTargetComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as String).length, (a as String).length)
}
