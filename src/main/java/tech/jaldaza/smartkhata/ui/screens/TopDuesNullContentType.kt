package tech.jaldaza.smartkhata.ui.screens

/**
 * Default content type of the top dues list: the same (null) for every item.
 */
internal val TopDuesNullContentType: (Any?) -> Any? = {
    null
}
