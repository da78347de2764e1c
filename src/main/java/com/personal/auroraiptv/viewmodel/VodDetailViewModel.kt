/*
 * Drives the detail screen for one VOD item. It first shows the list item with a loading flag,
 * then fetches fuller info from the repository once at construction and publishes either the
 * merged item or an error through a read-only state flow. The nested factory hands the repository
 * and item to the constructor.
 */
package com.personal.auroraiptv.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.personal.auroraiptv.data.models.VodItem
import com.personal.auroraiptv.data.repository.IptvRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VodDetailViewModel(
    private val repository: IptvRepository,
    private val baseItem: VodItem,
) : ViewModel() {

    /**
     * Loading starts true so the screen can show the list item's data while details load.
     */
    private val _uiState = MutableStateFlow(VodDetailUiState(item = baseItem, isLoading = true))
    val uiState: StateFlow<VodDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // runCatching routes any exception from vodInfo to onFailure, and a null result still
            // counts as success, falling back to baseItem.
            runCatching { repository.vodInfo(baseItem.id) }
                .fold(
                    onSuccess = { full ->
                        // Fill gaps in the detailed item from the list item; category and stream always come from the list item.
                        val merged = full?.copy(
                            name = full.name.ifBlank { baseItem.name },
                            posterUrl = full.posterUrl ?: baseItem.posterUrl,
                            rating = full.rating ?: baseItem.rating,
                            releaseYear = full.releaseYear ?: baseItem.releaseYear,
                            categoryId = baseItem.categoryId,
                            categoryName = baseItem.categoryName,
                            streamUrl = baseItem.streamUrl,
                        ) ?: baseItem
                        _uiState.update { it.copy(item = merged, isLoading = false, error = null) }
                    },
                    onFailure = {
                        _uiState.update {
                            // On failure the list item stays visible, alongside the error text.
                            it.copy(item = baseItem, isLoading = false, error = "Could not load full details")
                        }
                    },
                )
        }
    }

    class Factory(
        private val repository: IptvRepository,
        private val baseItem: VodItem,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always builds this view
         * model.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            VodDetailViewModel(repository, baseItem) as T
    }
}
