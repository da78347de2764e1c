package com.personal.auroraiptv.ui.screens.home

/**
 * Returns null for every item, so all grid cells share one content type.
 */
object PosterGridDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
