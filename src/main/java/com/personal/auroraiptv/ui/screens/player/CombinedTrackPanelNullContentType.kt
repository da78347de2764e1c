package com.personal.auroraiptv.ui.screens.player

// Default content type for the track list: every row shares the same (null) type.
object CombinedTrackPanelNullContentType : (TrackOption) -> Any? {
    /**
     * Never reads the option, so every row gets the same content type.
     */
    override fun invoke(item: TrackOption): Any? = null
}
