package com.personal.auroraiptv.ui.screens.home

/**
 * Returns null for every item, leaving grid cells without stable keys.
 */
object PosterGridDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
