/*
 * Maps an index to its item's content type, which may be null.
 */
package tech.jaldaza.smartkhata.ui.screens

/**
 * Index-based content-type provider: looks up the item at the given position in [items] and applies
 * [contentType] to it.
 */
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException from the list lookup.
        return contentType(items[it])
    }
}
