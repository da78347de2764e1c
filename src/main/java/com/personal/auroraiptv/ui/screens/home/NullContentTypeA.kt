package com.personal.auroraiptv.ui.screens.home

/**
 * Dedicated class for Null Content Type.
 */
class NullContentTypeA : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
