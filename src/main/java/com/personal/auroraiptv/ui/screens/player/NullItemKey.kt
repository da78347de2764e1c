package com.personal.auroraiptv.ui.screens.player

/**
 * Returns a null key for every item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
