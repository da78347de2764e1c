/*
 * Turns a list index into the key that key assigns to that TrackOption.
 */
package com.personal.auroraiptv.ui.screens.player

class CombinedTrackPanelKey(
    private val key: (TrackOption) -> Any,
    private val items: List<TrackOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
