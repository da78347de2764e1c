package com.personal.auroraiptv.ui.screens.home

/**
 * Returns null for every item, so all sidebar rows share one content type.
 */
object CategorySidebarDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
