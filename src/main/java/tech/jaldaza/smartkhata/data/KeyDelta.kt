/*
 * Pairs a string with a Long as an immutable value with structural equality.
 */
package tech.jaldaza.smartkhata.data

data class KeyDelta(val k: String, val d: Long)
