package com.personal.auroraiptv.ui.screens.home

/**
 * Dedicated class that looks up the key of the item at an index.
 */
class RecentlyWatchedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or this throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
