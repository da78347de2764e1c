/*
 * Holds what a series detail screen shows; with the defaults, a fresh state reports loading,
 * season 1 selected and no episodes, seasons or watched IDs.
 */
package com.personal.auroraiptv.viewmodel

import com.personal.auroraiptv.data.models.SeriesEpisode

data class SeriesDetailUiState(
    val episodes: List<SeriesEpisode> = emptyList(),
    val selectedSeason: Int = 1,
    val seasons: List<Int> = emptyList(),
    val watchedEpisodeIds: Set<String> = emptySet(),
    val focusedEpisode: SeriesEpisode? = null,
    val seriesPlot: String? = null,
    val seriesGenre: String? = null,
    val seriesAgeRating: String? = null,
    val isLoading: Boolean = true,
    val error: String? = null
)
