/*
 * Combines the Xtream network client with LocalStore. Refresh methods take the saved credentials
 * and fetch categories first, because the item lookups take them as input; they then persist the
 * items and return both lists. Cached getters and the watch-progress, favourite and recent helpers
 * touch only LocalStore. Channel lists returned to callers pass through decorate, so each
 * isFavourite flag mirrors the stored favourite ids, while the stored channels keep whatever flag
 * the API produced. Every network call depends on credentials written by login.
 */
package com.personal.auroraiptv.data.repository

import com.personal.auroraiptv.data.api.XtreamApiClient
import com.personal.auroraiptv.data.local.LocalStore
import com.personal.auroraiptv.data.models.AccountInfo
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.LiveCategory
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesCategory
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodCategory
import com.personal.auroraiptv.data.models.VodItem
import org.json.JSONException

/**
 * localStore is internal rather than private so RepositoryProvider.getSettings can build a
 * SettingsRepository on this same store.
 */
class IptvRepository(
    private val apiClient: XtreamApiClient,
    internal val localStore: LocalStore,
) {
    fun savedCredentials(): Credentials? = localStore.getCredentials()

    fun accountInfo(): AccountInfo? = localStore.getAccountInfo()

    fun cachedChannels(): List<LiveChannel> = decorate(localStore.getChannels())

    fun cachedVodItems(): List<VodItem> = localStore.getVodItems()

    fun cachedSeriesItems(): List<SeriesItem> = localStore.getSeriesItems()

    fun continueItems(): List<ContinueItem> = localStore.getContinueItems()

    /**
     * Reads back whatever EPG rows have previously been persisted for [channelIds].
     */
    fun cachedEpg(channelIds: Collection<String>): Map<String, List<EpgProgramme>> =
        localStore.getCachedEpgProgrammes(channelIds)

    fun cacheEpg(programmesByChannel: Map<String, List<EpgProgramme>>) {
        localStore.saveEpgProgrammes(programmesByChannel)
    }

    fun isEpgCacheFresh(maxAgeMillis: Long): Boolean = localStore.isEpgCacheFresh(maxAgeMillis)

    suspend fun login(credentials: Credentials) {
        require(credentials.serverUrl.isNotBlank()) { "Enter your server URL" }
        require(credentials.username.isNotBlank()) { "Enter your username" }
        require(credentials.password.isNotBlank()) { "Enter your password" }

        // Blank fields fail with the matching message before any network call. A false validate
        // result also throws IllegalArgumentException, and nothing is saved in either case.
        require(apiClient.validate(credentials)) { "These IPTV credentials were not accepted" }

        // Credentials are written before the account-info request, so if that request throws, the
        // credentials stay saved while no fresh account info is stored.
        localStore.saveCredentials(credentials)
        localStore.saveAccountInfo(apiClient.getAccountInfo(credentials))
    }

    suspend fun refreshAccountInfo(): AccountInfo? {
        // Without saved credentials no request is made, and the last stored account info, possibly
        // null, is returned.
        val credentials = localStore.getCredentials() ?: return localStore.getAccountInfo()
        return apiClient.getAccountInfo(credentials).also { localStore.saveAccountInfo(it) }
    }

    @Throws(JSONException::class)
    suspend fun refreshLive(): Pair<List<LiveCategory>, List<LiveChannel>> {
        // Refreshes and seriesEpisodes throw here when logged out, unlike the other detail lookups
        // below, which return null or empty.
        val credentials = localStore.getCredentials() ?: error("Please log in first")

        val categories = apiClient.getLiveCategories(credentials)
        val channels = apiClient.getLiveStreams(credentials, categories)

        // The raw list is persisted. Favourite flags are applied only to the returned copy, and
        // again on every cachedChannels read.
        localStore.saveChannels(channels)
        return categories to decorate(channels)
    }

    @Throws(JSONException::class)
    suspend fun refreshVod(): Pair<List<VodCategory>, List<VodItem>> {
        val credentials = localStore.getCredentials() ?: error("Please log in first")
        val categories = apiClient.getVodCategories(credentials)
        val vodItems = apiClient.getVodStreams(credentials, categories)
        localStore.saveVodItems(vodItems)
        return categories to vodItems
    }

    @Throws(JSONException::class)
    suspend fun refreshSeries(): Pair<List<SeriesCategory>, List<SeriesItem>> {
        val credentials = localStore.getCredentials() ?: error("Please log in first")
        val categories = apiClient.getSeriesCategories(credentials)
        val series = apiClient.getSeries(credentials, categories)
        localStore.saveSeriesItems(series)
        return categories to series
    }

    suspend fun seriesEpisodes(seriesId: String): List<SeriesEpisode> {
        val credentials = localStore.getCredentials() ?: error("Please log in first")
        return apiClient.getSeriesEpisodes(credentials, seriesId)
    }

    suspend fun vodInfo(vodId: String): VodItem? {
        val credentials = localStore.getCredentials() ?: return null
        return apiClient.getVodInfo(credentials, vodId)
    }

    suspend fun seriesInfo(seriesId: String): SeriesItem? {
        val credentials = localStore.getCredentials() ?: return null
        return apiClient.getSeriesInfo(credentials, seriesId)
    }

    suspend fun shortEpg(streamId: String): List<EpgProgramme> {
        val credentials = localStore.getCredentials() ?: return emptyList()
        return apiClient.getShortEpg(credentials, streamId)
    }

    suspend fun xmltvEpg(
        channelIds: Set<String>,
        windowStart: Long,
        windowEnd: Long,
    ): Map<String, List<EpgProgramme>> {
        // The result is not written to the EPG cache here; callers persist it through cacheEpg.
        val credentials = localStore.getCredentials() ?: return emptyMap()
        return apiClient.getXmltvEpg(credentials, channelIds, windowStart, windowEnd)
    }

    fun addContinueItem(item: ContinueItem) {
        localStore.addContinueItem(item)
    }

    fun updateContinueItemProgress(itemId: String, watchedPercentage: Float) {
        val item = localStore.getContinueItems().find { it.id == itemId } ?: return
        // Progress only moves forward, except that any value at or above 0.9f is always written.
        // With 0.5f stored, 0.3f is ignored and 0.7f is saved; with 0.95f stored, 0.92f is still
        // saved. Unknown ids are ignored.
        val shouldUpdate = watchedPercentage > item.watchedPercentage || watchedPercentage >= 0.9f
        if (shouldUpdate) {
            localStore.addContinueItem(item.copy(watchedPercentage = watchedPercentage))
        }
    }

    fun markAsWatched(itemId: String, title: String, subtitle: String, posterUrl: String?, streamUrl: String) {
        val item = ContinueItem(itemId, title, subtitle, posterUrl, streamUrl, 1f)
        localStore.addContinueItem(item)
    }

    fun markAsUnwatched(itemId: String) {
        // Rewrites the whole list without itemId; if no item has that id, the same list is written
        // back.
        val items = localStore.getContinueItems().filter { it.id != itemId }
        localStore.clearAndSetContinueItems(items)
    }

    fun toggleFavourite(channelId: String): List<LiveChannel> {
        localStore.toggleFavourite(channelId)
        // Returns the cached list re-decorated, so the toggled flag shows without a network
        // refresh.
        return cachedChannels()
    }

    fun markRecentlyWatched(channelId: String) = localStore.addRecentlyWatched(channelId)

    fun recentChannels(channels: List<LiveChannel>): List<LiveChannel> {
        val channelsById = channels.associateBy { it.id }
        // Order follows the stored recent ids, and ids missing from channels are dropped: recent
        // ids "5", "2", "9" with channels "2" and "5" give channel 5 then channel 2.
        return localStore.getRecentlyWatchedIds().mapNotNull(channelsById::get)
    }

    /**
     * Reads the flag as given, so only lists that went through decorate reflect stored favourites.
     */
    fun favouriteChannels(channels: List<LiveChannel>): List<LiveChannel> = channels.filter { it.isFavourite }

    private fun decorate(channels: List<LiveChannel>): List<LiveChannel> {
        val favouriteIds = localStore.getFavouriteIds()
        // With favourites {"7"}, channels "7" and "9" become copies with isFavourite true and
        // false; the input list itself is not modified.
        return channels.map { it.copy(isFavourite = favouriteIds.contains(it.id)) }
    }
}
