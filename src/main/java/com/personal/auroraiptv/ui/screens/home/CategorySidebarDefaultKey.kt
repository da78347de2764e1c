package com.personal.auroraiptv.ui.screens.home

/**
 * Returns null for every item, so no stable key is supplied and the list falls back to
 * position-based identity.
 */
object CategorySidebarDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
