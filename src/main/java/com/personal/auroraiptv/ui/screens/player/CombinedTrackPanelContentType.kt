/*
 * Turns a list index into the content type that contentType gives that TrackOption.
 */
package com.personal.auroraiptv.ui.screens.player

class CombinedTrackPanelContentType(
    private val contentType: (TrackOption) -> Any?,
    private val items: List<TrackOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
