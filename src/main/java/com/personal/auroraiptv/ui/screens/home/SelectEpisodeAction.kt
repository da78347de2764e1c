package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.SeriesEpisode

/**
 * Binds one episode to the episode row's click callback.
 */
class SelectEpisodeAction(
    private val onEpisodeSelected: (SeriesEpisode) -> Unit,
    private val episode: SeriesEpisode
) : () -> Unit {
    override fun invoke() {
        // Passes the constructor's episode to the selection callback.
        onEpisodeSelected(episode)
    }
}
