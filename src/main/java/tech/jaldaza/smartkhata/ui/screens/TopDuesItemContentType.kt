/*
 * Turns a per-item content-type function into an index-based one.
 */
package tech.jaldaza.smartkhata.ui.screens

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class TopDuesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The result may be null, as with TopDuesNullContentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
