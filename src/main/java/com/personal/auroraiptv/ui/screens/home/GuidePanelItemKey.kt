/*
 * Derives each guide row key from the index together with the channel at that index.
 */
package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.LiveChannel

class GuidePanelItemKey(
    private val key: (index: Int, item: LiveChannel) -> Any,
    private val items: List<LiveChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
