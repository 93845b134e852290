/*
 * Serializable TxOut with a Long balance; warnings default to empty when absent.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TxResult(val transaction: TxOut, val balance: Long, val warnings: List<String> = emptyList())
