/*
 * Immutable snapshot of everything the home screen renders: catalog lists for the active content
 * mode, category filters, counts, EPG data and status, search text, loading and error flags. Each
 * change produces a new copy rather than a mutation, and the defaults describe the state before
 * any data has loaded.
 */
package com.personal.auroraiptv.viewmodel

import com.personal.auroraiptv.data.models.AccountInfo
import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.HomeSection
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem

/**
 * Defaults start with isLoading true and selectedCategory "All". "All" is the sentinel that
 * category filters treat as "no filter".
 */
data class HomeUiState(
    val contentMode: ContentMode = ContentMode.TvGuide,
    val sections: List<HomeSection> = emptyList(),
    val channels: List<LiveChannel> = emptyList(),
    val categories: List<String> = emptyList(),
    val selectedCategory: String = "All",
    val vodItems: List<VodItem> = emptyList(),
    val seriesItems: List<SeriesItem> = emptyList(),
    val continueItems: List<ContinueItem> = emptyList(),
    val accountInfo: AccountInfo? = null,
    val liveCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val epgByChannel: Map<String, List<EpgProgramme>> = emptyMap(),
    val epgLoadingChannelIds: Set<String> = emptySet(),
    val epgStatusMessage: String? = null,
    val searchQuery: String = "",
    val isLoading: Boolean = true,
    val error: String? = null
)
