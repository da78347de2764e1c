package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.viewmodel.SeriesDetailViewModel

/**
 * Special class for EpisodesSection focus.
 */
class SetFocusedEpisodeAction(
    private val viewModel: SeriesDetailViewModel,
    private val episode: SeriesEpisode
) : () -> Unit {
    override fun invoke() {
        // Reports the episode fixed at construction each time this runs.
        viewModel.setFocusedEpisode(episode)
    }
}
