package com.personal.auroraiptv.ui.screens.home

/**
 * Binds one episode to the row's toggle-watched callback.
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
