package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.viewmodel.SeriesDetailViewModel

/**
 * Binds one episode to the episode row's focus callback, reporting it to the view model.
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
