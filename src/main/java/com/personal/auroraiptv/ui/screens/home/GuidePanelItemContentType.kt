/*
 * Gives every guide row a null content type. An out-of-range index still throws on lookup.
 */
package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.LiveChannel

class GuidePanelItemContentType(
    private val items: List<LiveChannel>,
) : (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
