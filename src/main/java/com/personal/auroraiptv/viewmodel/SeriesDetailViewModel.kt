/*
 * Holds the detail-screen state for one series in a single state flow. On creation it loads the
 * watched episode ids, the series metadata and the episode list from the repository. Season
 * selection and focus are plain state updates. Toggling watched status writes to the repository
 * and then re-reads the watched ids. Ids carry an "episode:" prefix in the repository but are
 * stored without it in state.
 */
package com.personal.auroraiptv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.repository.IptvRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeriesDetailViewModel(
    private val repository: IptvRepository,
    private val series: SeriesItem,
) : ViewModel() {
    private val _uiState = MutableStateFlow(SeriesDetailUiState())
    val uiState: StateFlow<SeriesDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun selectSeason(season: Int) {
        _uiState.update { it.copy(selectedSeason = season) }
    }

    fun setFocusedEpisode(episode: SeriesEpisode?) {
        _uiState.update { it.copy(focusedEpisode = episode) }
    }

    /**
     * An episode counts as watched once its progress reaches 0.90. Ids without the "episode:"
     * prefix are dropped, so "episode:42" at 0.95 yields "42".
     */
    fun refreshWatched() {
        val watchedIds = repository.continueItems()
            .filter { it.watchedPercentage >= 0.90f }
            .map { it.id }
            .filter { it.startsWith("episode:") }
            .map { it.removePrefix("episode:") }
            .toSet()
        _uiState.update { it.copy(watchedEpisodeIds = watchedIds) }
    }

    fun toggleWatchedStatus(episode: SeriesEpisode) {
        val key = "episode:${episode.id}"
        // The branch follows the watched set currently in state, as refreshWatched last filled it,
        // not a fresh repository read.
        val isWatched = _uiState.value.watchedEpisodeIds.contains(episode.id)
        if (isWatched) {
            repository.markAsUnwatched(key)
        } else {
            repository.markAsWatched(
                itemId = key,
                title = series.name,
                subtitle = "S${episode.seasonNumber} E${episode.episodeNumber} - ${episode.title}",
                posterUrl = episode.posterUrl ?: series.posterUrl,
                streamUrl = episode.streamUrl
            )
        }
        refreshWatched()
    }

    private fun load() {
        viewModelScope.launch {
            refreshWatched()
            // A metadata failure is swallowed: plot, genre and age rating keep their defaults, and
            // episode loading still runs.
            runCatching { repository.seriesInfo(series.id) }
                .getOrNull()
                ?.let { info ->
                    _uiState.update {
                        it.copy(
                            seriesPlot = info.plot,
                            seriesGenre = info.genre,
                            seriesAgeRating = info.ageRating
                        )
                    }
                }
            // Duplicate ids are removed, then episodes are ordered by season and then episode
            // number, so S2E1, S1E3, S1E1 becomes S1E1, S1E3, S2E1.
            runCatching { repository.seriesEpisodes(series.id) }
                .onSuccess { episodes ->
                    val sortedEpisodes = episodes
                        .distinctBy { it.id }
                        .sortedWith(compareBy<SeriesEpisode> { it.seasonNumber }.thenBy { it.episodeNumber })
                    // With no episodes, the seasons fall back to [1], and focusedEpisode ends up
                    // null.
                    val seasonNumbers = sortedEpisodes.map { it.seasonNumber }.distinct().sorted().ifEmpty { listOf(1) }
                    val initialSeason = seasonNumbers.first()
                    _uiState.update {
                        it.copy(
                            episodes = sortedEpisodes,
                            selectedSeason = initialSeason,
                            seasons = seasonNumbers,
                            focusedEpisode = sortedEpisodes.firstOrNull { episode ->
                                episode.seasonNumber == initialSeason
                            },
                            isLoading = false,
                            error = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // Earlier fields are kept. A fixed message is used when the exception has
                        // none.
                        it.copy(
                            isLoading = false,
                            error = throwable.message ?: "Could not load episodes"
                        )
                    }
                }
        }
    }

    /**
     * modelClass is not checked, so every request yields a SeriesDetailViewModel built from the
     * fixed repository and series.
     */
    class Factory(
        private val repository: IptvRepository,
        private val series: SeriesItem,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SeriesDetailViewModel(repository, series) as T
        }
    }
}
