package com.personal.auroraiptv.ui.screens.settings

// Default per-item content type for the option list: none.
internal object OptionItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
