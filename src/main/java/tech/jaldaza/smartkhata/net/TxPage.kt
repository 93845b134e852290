/*
 * Serializable page of TxOut items; a missing items field decodes as empty.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

@Serializable
data class TxPage(val items: List<TxOut> = emptyList())
