package tech.jaldaza.smartkhata.core

/** Orders pick candidates ascending by their third component. */
internal fun <A : Comparable<A>, B, C : Comparable<C>> pickOrderByThird(): Comparator<Triple<A, B, C>> =
    compareBy<Triple<A, B, C>> { it.third }
