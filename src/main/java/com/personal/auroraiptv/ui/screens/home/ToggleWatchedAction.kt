package com.personal.auroraiptv.ui.screens.home

/**
 * Special class for toggle watched.
 */
class ToggleWatchedAction(
    private val viewModel: com.personal.auroraiptv.viewmodel.SeriesDetailViewModel,
    private val episode: com.personal.auroraiptv.data.models.SeriesEpisode
) : () -> Unit {
    override fun invoke() {
        // Each call flips the watched status of this episode.
        viewModel.toggleWatchedStatus(episode)
    }
}
