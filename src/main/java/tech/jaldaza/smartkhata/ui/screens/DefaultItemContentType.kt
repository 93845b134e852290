/*
 * Returns null for every item, whatever the argument.
 */
package tech.jaldaza.smartkhata.ui.screens

/**
 * Default per-item provider that yields no value for any item.
 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
