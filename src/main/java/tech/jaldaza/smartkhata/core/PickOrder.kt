package tech.jaldaza.smartkhata.core

/** Ties on the third component go to the larger first component. */
internal fun <A : Comparable<A>, B, C : Comparable<C>> pickOrder(): Comparator<Triple<A, B, C>> =
    pickOrderByThird<A, B, C>().thenByDescending { it.first }
