package com.personal.auroraiptv.ui.screens.player

/**
 * Returns a null content type for every item.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
