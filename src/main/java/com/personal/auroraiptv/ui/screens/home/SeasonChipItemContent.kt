/*
 * Draws one season chip of a lazy row from the season number at the given index. Only the chip
 * matching the UI state's selected season gets the shared focus requester; clicking asks the view
 * model to select that season, and focusing sets shouldFocusFirstEpisode to true.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

/**
 * Content provider for Season Chips.
 */
class SeasonChipItemContent(
    private val items: List<Int>,
    private val selectedChipFocusRequester: FocusRequester,
    private val viewModel: com.personal.auroraiptv.viewmodel.SeriesDetailViewModel,
    private val state: State<com.personal.auroraiptv.viewmodel.SeriesDetailUiState>,
    private val shouldFocusFirstEpisode: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]
        // Reading state.value here makes every chip recompose when the selected season changes, so
        // selection and the focus requester move together.
        val isSelected = season == state.value.selectedSeason
        SeasonChip(
            season = season,
            isSelected = isSelected,
            focusRequester = if (isSelected) selectedChipFocusRequester else null,
            onClick = { viewModel.selectSeason(season) },
            onFocused = { shouldFocusFirstEpisode.value = true }
        )
    }
}
