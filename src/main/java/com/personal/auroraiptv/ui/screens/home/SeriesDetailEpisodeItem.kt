/*
 * Renders one row of a lazy episode list as a composable function object that is called with the
 * item scope and an index. It looks up the episode, derives its first, watched and focused flags
 * from the visible list, the focused episode and the UI state, and hands EpisodeRow remembered
 * action objects.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.viewmodel.SeriesDetailUiState
import com.personal.auroraiptv.viewmodel.SeriesDetailViewModel

// Item content of the episode list: one EpisodeRow per episode.
internal class SeriesDetailEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val visibleEpisodes: List<SeriesEpisode>,
    private val focusedEpisode: SeriesEpisode?,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val selectedChipFocusRequester: FocusRequester,
    private val viewModel: SeriesDetailViewModel,
    private val onEpisodeSelected: (SeriesEpisode) -> Unit,
    private val state: State<SeriesDetailUiState>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val episode = items[index]
        // First is judged against visibleEpisodes, not items, using SeriesEpisode equality.
        val isFirst = episode == visibleEpisodes.firstOrNull()
        val watched = state.value.watchedEpisodeIds.contains(episode.id)
        // Matched by id; a null focusedEpisode leaves every row unfocused.
        val isFocused = focusedEpisode?.id == episode.id
        // Only the first row gets the shared requester, so focus targets one row.
        val requester = if (isFirst) firstEpisodeFocusRequester else null
        // The remember keys rebuild each action only when its inputs change, keeping callbacks
        // stable across recompositions.
        val onMoveUp = remember(scope, selectedChipFocusRequester) {
            RequestChipFocusAction(scope, selectedChipFocusRequester)
        }
        val onFocused = remember(viewModel, episode) {
            SetFocusedEpisodeAction(viewModel, episode)
        }
        val onClick = remember(onEpisodeSelected, episode) {
            SelectEpisodeAction(onEpisodeSelected, episode)
        }
        val onToggleWatched = remember(viewModel, episode) {
            ToggleWatchedAction(viewModel, episode)
        }
EpisodeRow(
    episode,
    watched,
    isFocused,
    isFirst,
    requester,
    onMoveUp,
    onFocused,
    onClick,
    onToggleWatched
)
    }
}
