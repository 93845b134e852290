package tech.jaldaza.smartkhata.data

/** Sum of two rejected counts. */
fun rejectedCountSum(a: Int, b: Int): Int = a + b
