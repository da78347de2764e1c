/*
 * Holds the home screen's catalog and guide state and rebuilds it whenever data, mode, filters or
 * settings change. load shows repository caches first, then launches separate coroutines that
 * refresh account info, live channels, VOD and series. Each result replaces a private master list
 * and calls rebuildContent, which filters those lists for the current content mode and copies the
 * outcome into the single HomeUiState flow. EPG data runs on its own path: launchEpgFetch merges
 * cached programmes, and unless that cache is recent, fetchXmltvEpg fetches an XMLTV window, maps
 * feed ids to stream ids and caches the result.
 */
package com.personal.auroraiptv.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.personal.auroraiptv.data.models.ContentMode
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.HomeSection
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem
import com.personal.auroraiptv.data.repository.IptvRepository
import com.personal.auroraiptv.data.repository.SettingsRepository
import com.personal.auroraiptv.ui.screens.settings.capChannels
import com.personal.auroraiptv.ui.screens.settings.epgFetchWindowEnd
import com.personal.auroraiptv.ui.screens.settings.epgFetchWindowStart
import com.personal.auroraiptv.ui.screens.settings.filterAdultCategories
import com.personal.auroraiptv.ui.screens.settings.sortChannels
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Start of the current half-hour slot.
internal fun currentGuideWindowStart(): Long {
    // Uses the device's default time zone and clears seconds and milliseconds before rounding
    // minutes down. For example, 14:47:23.512 becomes 14:30:00.000, and 14:12 becomes 14:00.
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val minute = calendar.get(Calendar.MINUTE)
    calendar.set(Calendar.MINUTE, if (minute >= 30) 30 else 0)
    return calendar.timeInMillis
}

/**
 * Shared category and search filter for VOD and series. A selectedCategory of "All" keeps every
 * item. A blank or whitespace-only query returns the category result unchanged. Otherwise names
 * are matched by case-insensitive substring against the trimmed query, so " new " matches "News".
 */
private fun <T> filterItems(
    selectedCategory: String,
    searchQuery: String,
    items: List<T>,
    categoryOf: (T) -> String,
    nameOf: (T) -> String
): List<T> {
    val byCategory = if (selectedCategory == "All") {
        items
    } else {
        items.filter { categoryOf(it) == selectedCategory }
    }
    val query = searchQuery.trim()
    if (query.isBlank()) return byCategory
    return byCategory.filter { nameOf(it).contains(query, ignoreCase = true) }
}

/**
 * Category names in order of first appearance, with duplicates removed and blank names dropped.
 * Used when the provider returns no category list.
 */
private fun categoryOrderFromChannels(channels: List<LiveChannel>): List<String> =
    channels.map { it.categoryName }.distinct().filter { it.isNotBlank() }

private fun categoryOrderFromVod(items: List<VodItem>): List<String> =
    items.map { it.categoryName }.distinct().filter { it.isNotBlank() }

private fun categoryOrderFromSeries(items: List<SeriesItem>): List<String> =
    items.map { it.categoryName }.distinct().filter { it.isNotBlank() }

/**
 * Every id starts with "demo-". The live-refresh failure path checks that prefix to decide whether
 * the list is still placeholders only.
 */
private fun placeholderChannels(): List<LiveChannel> = listOf(
    LiveChannel("demo-1", "Aurora News", "news", "News", null, ""),
    LiveChannel("demo-2", "Stadium One", "sports", "Sports", null, ""),
    LiveChannel("demo-3", "Cinema Noir", "movies", "Movies", null, ""),
    LiveChannel("demo-4", "Global Live", "news", "News", null, ""),
    LiveChannel("demo-5", "Pulse Music", "music", "Music", null, ""),
    LiveChannel("demo-6", "Documentary HD", "docs", "Documentary", null, "")
)

/**
 * Overlapping slices of the six placeholders: Live TV gets the first five, Favourites the third to
 * sixth, Recently Watched the second to fifth, and Categories all six.
 */
private fun placeholderSections(): List<HomeSection> {
    val channels = placeholderChannels()
    return listOf(
        HomeSection("Live TV", channels.take(5)),
        HomeSection("Favourites", channels.drop(2).take(4)),
        HomeSection("Recently Watched", channels.drop(1).take(4)),
        HomeSection("Categories", channels)
    )
}

private const val EPG_XMLTV_WINDOW_PAST_MILLIS = 24 * 60 * 60 * 1000L

private const val EPG_XMLTV_WINDOW_FUTURE_MILLIS = 72 * 60 * 60 * 1000L

private const val EPG_CACHE_REFRESH_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L

/**
 * Fraction of the channel count used to compute the minimum-coverage figure printed in the EPG
 * cache-check log.
 */
private const val MIN_EPG_CACHE_COVERAGE = 0.2f

/**
 * Ninety minutes in milliseconds, internal so other code in the module can read it.
 */
internal const val GUIDE_WINDOW_MILLIS = 90 * 60 * 1000L

/**
 * Central ViewModel that loads the catalog data (Live TV, VOD, Series),
 * manages EPG fetching, search, favourites, and exposes the current [HomeUiState].
 *
 * @param settingsRepository optional; when provided, its settings (hide adult categories,
 *   channel sort order, channel cap, EPG window and refresh interval, continue watching) are applied.
 */
class HomeViewModel(
    private val repository: IptvRepository,
    private val settingsRepository: SettingsRepository? = null,
) : ViewModel() {
    /**
     * Until the first rebuild, the screen shows placeholder sections and a fixed category list
     * with isLoading true.
     */
    private val _uiState = MutableStateFlow(
        HomeUiState(
            isLoading = true,
            sections = placeholderSections(),
            categories = listOf("All", "News", "Sports", "Movies", "Music"),
        ),
    )
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * The single running EPG coroutine. launchEpgFetch cancels it before assigning a new one, so
     * at most one fetch started there stays active.
     */
    private var epgJob: Job? = null
    /**
     * Latch that makes non-forced EPG requests start at most one fetch per channel set. It is set
     * when a fetch launches and reset only after a successful live refresh.
     */
    private var epgFetchTriggered = false

    /**
     * Unfiltered master lists and provider category orders. Every rebuild derives the visible
     * lists from these, so filters never lose data.
     */
    private var allChannels: List<LiveChannel> = emptyList()
    private var liveCategoryOrder: List<String> = emptyList()
    private var allVodItems: List<VodItem> = emptyList()
    private var vodCategoryOrder: List<String> = emptyList()
    private var allSeriesItems: List<SeriesItem> = emptyList()
    private var seriesCategoryOrder: List<String> = emptyList()

    /**
     * Runs on construction, so cached content appears as soon as the view model exists.
     */
    init {
        load()
    }

    /**
     * Caches are read synchronously on the calling thread first. An empty cache leaves the
     * matching master list as it was. Network refreshes then run in independent coroutines that
     * can finish in any order.
     */
    fun load() {
        val cachedChannels = repository.cachedChannels()
        val cachedVod = repository.cachedVodItems()
        val cachedSeries = repository.cachedSeriesItems()

        _uiState.update {
            it.copy(
                accountInfo = repository.accountInfo(),
            )
        }

        if (cachedChannels.isNotEmpty()) {
            allChannels = cachedChannels
            liveCategoryOrder = categoryOrderFromChannels(cachedChannels)
            // Cached EPG loads asynchronously, so the channel list can appear before its
            // programmes.
            loadCachedEpg(cachedChannels)
        }
        if (cachedVod.isNotEmpty()) {
            allVodItems = cachedVod
            vodCategoryOrder = categoryOrderFromVod(cachedVod)
        }
        if (cachedSeries.isNotEmpty()) {
            allSeriesItems = cachedSeries
            seriesCategoryOrder = categoryOrderFromSeries(cachedSeries)
        }
        // refreshing = true keeps isLoading on while the network refresh is still pending.
        if (cachedChannels.isNotEmpty() || cachedVod.isNotEmpty() || cachedSeries.isNotEmpty()) {
            rebuildContent(refreshing = true, error = null)
        }

        // Without saved credentials, no network call is made. Cached channels, or placeholders if
        // none, are shown with loading off. The EPG attempt triggered by that rebuild then stops
        // at the credentials check and only logs a warning.
        if (repository.savedCredentials() == null) {
            allChannels = cachedChannels.ifEmpty { placeholderChannels() }
            liveCategoryOrder = categoryOrderFromChannels(allChannels)
            rebuildContent(refreshing = false, error = null)
            return
        }

        viewModelScope.launch {
            // Failures are ignored, so the accountInfo read synchronously above stays in place.
            runCatching { repository.refreshAccountInfo() }.onSuccess { info ->
                _uiState.update { it.copy(accountInfo = info) }
            }
        }

        viewModelScope.launch {
            // Only the live refresh sets isLoading and error directly. The VOD and series
            // completions pass the current values through so they never clear them.
            _uiState.update { it.copy(isLoading = true, error = null) }
            runCatching { repository.refreshLive() }
                .onSuccess { (categories, channels) ->
                    allChannels = channels
                    // Provider category names are preferred. The order is derived from the
                    // channels only when the provider returns no categories.
                    liveCategoryOrder = categories.map { it.name }
                        .ifEmpty { categoryOrderFromChannels(channels) }
                    // A new channel set invalidates the old guide. The running job is cancelled,
                    // the latch is reset and programmes keyed by old stream ids are dropped, so
                    // the next EPG request fetches again.
                    epgJob?.cancel()
                    epgJob = null
                    epgFetchTriggered = false
                    _uiState.update {
                        it.copy(
                            epgByChannel = emptyMap(),
                            epgLoadingChannelIds = emptySet(),
                        )
                    }
                    // In TvGuide mode this rebuild already starts the EPG fetch. The next call
                    // covers the other modes and otherwise returns early because the latch is now
                    // set.
                    rebuildContent(refreshing = false, error = null)
                    launchEpgFetch(force = false)
                }
                .onFailure { throwable ->
                    if (allChannels.isEmpty()) {
                        allChannels = placeholderChannels()
                    }
                    if (liveCategoryOrder.isEmpty()) {
                        liveCategoryOrder = categoryOrderFromChannels(allChannels)
                    }
                    // The error is shown only when every channel is a placeholder. When real
                    // cached channels exist, the failure is silent and the cached list stays.
                    val errorMsg = if (allChannels.all { it.id.startsWith("demo-") }) {
                        throwable.message ?: "Could not refresh live channels"
                    } else {
                        null
                    }
                    rebuildContent(refreshing = false, error = errorMsg)
                    launchEpgFetch(force = false)
                }
        }

        viewModelScope.launch {
            runCatching { repository.refreshVod() }
                .onSuccess { (categories, items) ->
                    allVodItems = items
                    vodCategoryOrder = categories.map { it.name }
                        .ifEmpty { categoryOrderFromVod(items) }
                    // Reusing the current isLoading and error means a VOD result arriving before
                    // the live refresh leaves the spinner on.
                    rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
                }
        }

        viewModelScope.launch {
            runCatching { repository.refreshSeries() }
                .onSuccess { (categories, items) ->
                    allSeriesItems = items
                    seriesCategoryOrder = categories.map { it.name }
                        .ifEmpty { categoryOrderFromSeries(items) }
                    rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
                }
        }
    }

    /**
     * The cache read runs on the IO dispatcher. The result is merged with Map plus, so cached
     * entries replace the same channel ids and leave other channels' programmes untouched.
     */
    private fun loadCachedEpg(channels: List<LiveChannel>) {
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) {
                repository.cachedEpg(channels.map { it.id })
            }
            if (cached.isNotEmpty()) {
                _uiState.update { state ->
                    state.copy(epgByChannel = state.epgByChannel + cached)
                }
            }
        }
    }

    /**
     * Checks run in order: the latch, then channels and credentials, then an active job. force
     * skips the latch and active-job checks and cancels any running fetch before starting a new
     * one.
     */
    private fun launchEpgFetch(force: Boolean) {
        if (epgFetchTriggered && !force) return
        if (allChannels.isEmpty() || repository.savedCredentials() == null) {
            Log.w("AuroraEPG", "EPG blocked: channels=${allChannels.size}, hasCredentials=${repository.savedCredentials() != null}")
            return
        }
        if (!force && epgJob?.isActive == true) {
            Log.d("AuroraEPG", "EPG fetch already active")
            return
        }
        // The latch is set before launch, so later non-forced calls return early even if this job
        // is cancelled.
        epgFetchTriggered = true
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            // Refresh age defaults to 24 hours without settings. For example, 12 hours gives 12 ×
            // 3,600,000 = 43,200,000 ms as the maximum cache age.
            val refreshHours = settingsRepository?.epgRefreshInterval?.hours ?: 24
            val maxAgeMs = refreshHours * 60 * 60 * 1000L
            
            // Show cached programmes right away, before any network fetch
            val cachedProgrammes = withContext(Dispatchers.IO) {
                repository.cachedEpg(allChannels.map { it.id })
            }
            val isFresh = repository.isEpgCacheFresh(maxAgeMs)
            val minCoverage = (allChannels.size * MIN_EPG_CACHE_COVERAGE).toInt().coerceAtLeast(1)
            // The fetch is skipped only when the cache is both fresh and non-empty for the current
            // channel ids.
            val hasRecentCache = isFresh && cachedProgrammes.isNotEmpty()
            
            Log.d("AuroraEPG", "EPG cache check: fresh=$isFresh cached=${cachedProgrammes.size}/$minCoverage force=$force")
            
            // Cached programmes are merged before any network work, so the guide has data during
            // the fetch. This includes forced updates, which cleared the map just before.
            if (cachedProgrammes.isNotEmpty()) {
                _uiState.update { state ->
                    state.copy(epgByChannel = state.epgByChannel + cachedProgrammes)
                }
            }
            
            // Non-forced requests with a recent cache stop here; forced requests always refetch.
            if (!force && hasRecentCache) return@launch
            
            // toList passes a separate list, so a later reassignment of allChannels does not
            // change the channels this fetch maps.
            fetchXmltvEpg(allChannels.toList())
        }
    }

    /**
     * With no channels, a status message shows for 2.5 seconds and no fetch starts.
     */
    fun forceUpdateEpg() {
        if (allChannels.isEmpty()) {
            _uiState.update { it.copy(epgStatusMessage = "No channels available for EPG update") }
            viewModelScope.launch {
                kotlinx.coroutines.delay(2500)
                _uiState.update { it.copy(epgStatusMessage = null) }
            }
            return
        }
        
        // Clearing the map and marking every channel as loading before the forced fetch makes the
        // guide show the loading state until fetchXmltvEpg clears it.
        _uiState.update { state ->
            state.copy(
                epgByChannel = emptyMap(),
                epgLoadingChannelIds = allChannels.map { it.id }.toSet(),
                epgStatusMessage = "Updating EPG guide..."
            )
        }
        
        launchEpgFetch(force = true)
    }

    fun selectCategory(category: String) {
        // The state must be updated first because rebuildContent reads selectedCategory from the
        // current state value.
        _uiState.update { it.copy(selectedCategory = category) }
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
    }

    fun selectContentMode(mode: ContentMode) {
        // Category and search are reset because each mode has its own category list.
        _uiState.update {
            it.copy(
                contentMode = mode,
                selectedCategory = "All",
                searchQuery = "",
            )
        }
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
        // Starts the guide fetch after switching away from TvGuide if none has run yet. In TvGuide
        // mode the rebuild has already attempted it.
        launchEpgFetch(force = false)
    }

    fun updateSearchQuery(query: String) {
        // The raw text is stored; trimming happens in the rebuild functions.
        _uiState.update { it.copy(searchQuery = query) }
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
    }

    fun toggleFavourite(channel: LiveChannel) {
        // The repository returns the updated channel list, which replaces the master list.
        allChannels = repository.toggleFavourite(channel.id)
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
    }

    fun markRecentlyWatched(channel: LiveChannel) {
        repository.markRecentlyWatched(channel.id)
        // Rebuilding recomputes Recently Watched from the repository in TvGuide mode, and
        // continueItems in every mode.
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
    }

    fun refreshContinueWatching() {
        // Replaces only continueItems and leaves every other field untouched.
        _uiState.update { it.copy(continueItems = repository.continueItems()) }
    }

    fun refreshSettingsBackedContent() {
        // Settings are read on each rebuild, so re-running it applies changed settings.
        rebuildContent(refreshing = _uiState.value.isLoading, error = _uiState.value.error)
    }

    /**
     * Dispatches on the current mode. Each rebuild fills only that mode's lists and empties the
     * others.
     */
    private fun rebuildContent(refreshing: Boolean, error: String?) {
        val state = _uiState.value
        when (state.contentMode) {
            ContentMode.TvGuide -> rebuildGuide(state, refreshing, error)
            ContentMode.Movies -> rebuildVod(state, refreshing, error)
            ContentMode.Tv -> rebuildSeries(state, refreshing, error)
        }
    }

    /**
     * Pipeline order matters: adult filter, sort, category, search, then cap. The cap applies to
     * the sorted result, so it keeps the first channels in the chosen sort order.
     */
    private fun rebuildGuide(state: HomeUiState, refreshing: Boolean, error: String?) {
        val selectedCategory = state.selectedCategory
        val searchQuery = state.searchQuery.trim()

        // ── Settings the live pipeline honors ───────────────────────────
        val hideAdult = settingsRepository?.hideAdultCategories ?: false
        val sortOrder = settingsRepository?.channelSortOrder
        val maxChannels = settingsRepository?.maxChannelsInGuide

        // Categories: trim adult groups when enabled, keep provider ordering.
        val visibleCategories = if (hideAdult) {
            filterAdultCategories(liveCategoryOrder)
        } else {
            liveCategoryOrder
        }

        // Filter adult channels, sort, apply category and search filters, then cap the list.
        val visibleChannels = allChannels
            .filter { channel -> !hideAdult || filterAdultCategories(listOf(channel.categoryName)).isNotEmpty() }
            .let { filtered ->
                sortOrder?.let { sortChannels(filtered, it) } ?: filtered
            }
            .filter { channel -> selectedCategory == "All" || channel.categoryName == selectedCategory }
            .filter { channel ->
                searchQuery.isBlank() ||
                    channel.name.contains(searchQuery, ignoreCase = true)
            }
            .let { filtered -> maxChannels?.let { capChannels(filtered, it) } ?: filtered.take(80) }

        // Built from the full master list, so favourites and recents are not affected by category,
        // search or cap.
        val favourites = repository.favouriteChannels(allChannels)
        val recentlyWatched = repository.recentChannels(allChannels)
        // Favourites and Recently Watched appear only when non-empty. Live TV is always added,
        // even when empty.
        val sections = buildList {
            if (favourites.isNotEmpty()) add(HomeSection("Favourites", favourites))
            if (recentlyWatched.isNotEmpty()) add(HomeSection("Recently Watched", recentlyWatched))
            add(HomeSection("Live TV", visibleChannels))
        }
        // Continue watching is shown by default when there is no settings repository.
        val showContinue = settingsRepository?.showContinueWatching ?: true
        val continueWatching = if (showContinue) repository.continueItems() else emptyList()

        _uiState.update {
            it.copy(
                isLoading = refreshing,
                error = error,
                sections = sections,
                channels = visibleChannels,
                vodItems = emptyList(),
                seriesItems = emptyList(),
                categories = listOf("All") + visibleCategories,
                continueItems = continueWatching,
                liveCount = allChannels.size,
                movieCount = allVodItems.size,
                seriesCount = allSeriesItems.size,
            )
        }
        // During cache-only display (refreshing true), the EPG fetch waits until a rebuild with
        // loading finished.
        if (!refreshing) launchEpgFetch(force = false)
    }

    /**
     * Adult filtering happens before the category and search filter, with the same single-name
     * keep test as the guide. There is no sort, and the result is capped at 160 items.
     */
    private fun rebuildVod(state: HomeUiState, refreshing: Boolean, error: String?) {
        val hideAdult = settingsRepository?.hideAdultCategories ?: false
        val visibleCategories = if (hideAdult) {
            filterAdultCategories(vodCategoryOrder)
        } else {
            vodCategoryOrder
        }
        val visibleVod = if (hideAdult) {
            allVodItems.filter { filterAdultCategories(listOf(it.categoryName)).isNotEmpty() }
        } else {
            allVodItems
        }
        val vodItems = filterItems(
            selectedCategory = state.selectedCategory,
            searchQuery = state.searchQuery,
            items = visibleVod,
            categoryOf = { it.categoryName },
            nameOf = { it.name },
        )

        val showContinue = settingsRepository?.showContinueWatching ?: true
        _uiState.update {
            it.copy(
                isLoading = refreshing,
                error = error,
                sections = emptyList(),
                vodItems = vodItems.take(160),
                seriesItems = emptyList(),
                categories = listOf("All") + visibleCategories,
                continueItems = if (showContinue) repository.continueItems() else emptyList(),
                liveCount = allChannels.size,
                movieCount = allVodItems.size,
                seriesCount = allSeriesItems.size,
            )
        }
    }

    /**
     * Same steps as rebuildVod, applied to series and their category order, with the same 160-item
     * cap.
     */
    private fun rebuildSeries(state: HomeUiState, refreshing: Boolean, error: String?) {
        val hideAdult = settingsRepository?.hideAdultCategories ?: false
        val visibleCategories = if (hideAdult) {
            filterAdultCategories(seriesCategoryOrder)
        } else {
            seriesCategoryOrder
        }
        val visibleSeries = if (hideAdult) {
            allSeriesItems.filter { filterAdultCategories(listOf(it.categoryName)).isNotEmpty() }
        } else {
            allSeriesItems
        }
        val seriesItems = filterItems(
            selectedCategory = state.selectedCategory,
            searchQuery = state.searchQuery,
            items = visibleSeries,
            categoryOf = { it.categoryName },
            nameOf = { it.name },
        )

        val showContinue = settingsRepository?.showContinueWatching ?: true
        _uiState.update {
            it.copy(
                isLoading = refreshing,
                error = error,
                sections = emptyList(),
                vodItems = emptyList(),
                seriesItems = seriesItems.take(160),
                categories = listOf("All") + visibleCategories,
                continueItems = if (showContinue) repository.continueItems() else emptyList(),
                liveCount = allChannels.size,
                movieCount = allVodItems.size,
                seriesCount = allSeriesItems.size,
            )
        }
    }

    private suspend fun fetchXmltvEpg(channels: List<LiveChannel>) {
        // The window is anchored to the current half-hour slot and defaults to 1 past day and 3
        // future days without settings.
        val referenceMillis = currentGuideWindowStart()
        val windowStart = epgFetchWindowStart(
            referenceMillis,
            settingsRepository?.epgPastDays ?: 1,
        )
        val windowEnd = epgFetchWindowEnd(
            referenceMillis,
            settingsRepository?.epgFutureDays ?: 3,
        )

        _uiState.update {
            it.copy(
                epgStatusMessage = "Updating EPG guide...",
            )
        }
        // Normalised epgChannelId -> stream IDs of the channels that share it
        val channelIdsByEpg = channels
            .filter { !it.epgChannelId.isNullOrBlank() }
            .groupBy { it.epgChannelId!!.trim().lowercase() }
            .mapValues { (_, channels) -> channels.map { it.id } }
        
        Log.d("AuroraEPG", "Starting EPG fetch: ${channels.size} channels, ${channelIdsByEpg.size} unique epgChannelIds")
        
        _uiState.update { it.copy(epgLoadingChannelIds = channels.map { channel -> channel.id }.toSet()) }

        val mergedEpg = mutableMapOf<String, List<EpgProgramme>>()
        if (channelIdsByEpg.isNotEmpty()) {
            // On failure, the error message stays visible for 4 seconds and the fetch continues
            // with an empty map, ending with "No EPG data available".
            val fetchResult = runCatching {
                repository.xmltvEpg(channelIdsByEpg.keys, windowStart, windowEnd)
            }
            fetchResult.onFailure { error ->
                Log.w("AuroraEPG", "XMLTV fetch failed: ${error.message}")
                _uiState.update {
                    it.copy(
                        epgStatusMessage = "EPG fetch failed: ${error.message?.take(80)}",
                    )
                }
                kotlinx.coroutines.delay(4000)
                _uiState.update { it.copy(epgStatusMessage = null) }
            }

            val feedEpg = fetchResult.getOrDefault(emptyMap())
            Log.d("AuroraEPG", "XMLTV returned ${feedEpg.size} channel IDs from feed")
            // Feed ids are normalised the same way before lookup. Ids not in the map are dropped,
            // and a later feed id that normalises to the same key overwrites earlier programmes.
            feedEpg.forEach { (epgId, programmes) ->
                channelIdsByEpg[epgId.trim().lowercase()]?.forEach { channelId ->
                    mergedEpg[channelId] = programmes
                }
            }
            
            Log.d("AuroraEPG", "XMLTV mapped to ${mergedEpg.size}/${channels.size} stream IDs")
            
            // Debug: if we got data but couldn't map any, show mismatch
            val rawFeedIds = feedEpg.keys
            // Diagnostic for a non-empty feed where no id matched. The first three ids from each
            // side are shown for 8 seconds before the final status.
            if (rawFeedIds.isNotEmpty() && mergedEpg.isEmpty()) {
                val sampleFeed = rawFeedIds.take(3).joinToString()
                val sampleEpg = channelIdsByEpg.keys.take(3).joinToString()
                Log.w("AuroraEPG", "ID mismatch! Feed: [$sampleFeed] vs epgIds: [$sampleEpg]")
                _uiState.update { 
                    it.copy(epgStatusMessage = "EPG ID mismatch. Feed: [$sampleFeed] vs [$sampleEpg]") 
                }
                kotlinx.coroutines.delay(8000)
                _uiState.update { it.copy(epgStatusMessage = null) }
            }
        }

        // Mapped programmes are merged into state and written to the repository cache, so later
        // launchEpgFetch calls can treat the cache as fresh.
        if (mergedEpg.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    epgByChannel = it.epgByChannel + mergedEpg,
                    epgLoadingChannelIds = it.epgLoadingChannelIds - mergedEpg.keys,
                )
            }
            repository.cacheEpg(mergedEpg)
        }

        // Clears loading for channels that received no data, so they stop showing the loading
        // state.
        _uiState.update { it.copy(epgLoadingChannelIds = emptySet()) }
        
        Log.d("AuroraEPG", "EPG fetch complete: ${mergedEpg.size}/${channels.size} channels have schedule data")
        
        val finalMessage = if (mergedEpg.isNotEmpty()) {
            "EPG updated (${mergedEpg.size} channels)"
        } else {
            "No EPG data available"
        }
        finishEpgStatus(finalMessage)
    }

    /**
     * The message shows for 2.2 seconds, then epgStatusMessage is reset to null whatever it holds
     * by then.
     */
    private suspend fun finishEpgStatus(message: String) {
        _uiState.update { it.copy(epgStatusMessage = message) }
        kotlinx.coroutines.delay(2200)
        _uiState.update { it.copy(epgStatusMessage = null) }
    }

    /**
     * create ignores modelClass and always returns a HomeViewModel, so this factory must only be
     * used where that type is requested.
     */
    class Factory(
        private val repository: IptvRepository,
        private val settingsRepository: SettingsRepository? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HomeViewModel(repository, settingsRepository) as T
        }
    }
}
