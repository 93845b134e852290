package tech.jaldaza.smartkhata.data

/** Sum of two pending counts. */
fun pendingCountSum(a: Int, b: Int): Int = a + b
