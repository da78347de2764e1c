package com.personal.auroraiptv.ui.screens.home

/**
 * Dedicated class that looks up the content type of the item at an index.
 */
class RecentlyWatchedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or this throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
