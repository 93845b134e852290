/*
 * Turns a per-item key function into an index-based one.
 */
package tech.jaldaza.smartkhata.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
internal class TopDuesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
