/*
 * Maps a list index to a key by applying key to that item.
 */
package tech.jaldaza.smartkhata.ui.screens

/**
 * Index-based key provider: looks up the item at the given position in [items] and applies [key] to it.
 */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(it: Int): Any {
        // An out-of-range index throws IndexOutOfBoundsException.
        return key(items[it])
    }
}
