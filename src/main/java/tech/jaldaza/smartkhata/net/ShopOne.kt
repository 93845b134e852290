/*
 * Serializable response holding a success flag and a single shop.
 */
package tech.jaldaza.smartkhata.net

import kotlinx.serialization.Serializable

/**
 * A missing "ok" field decodes as true because of its default.
 */
@Serializable data class ShopOne(val ok: Boolean = true, val shop: ShopOut)
