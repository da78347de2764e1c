package com.personal.auroraiptv.ui.screens.settings

// Default per-item content type for the color list: none.
internal object ColorItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
