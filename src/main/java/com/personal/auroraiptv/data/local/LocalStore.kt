/*
 * Persists the login, the account details, the library lists, the user's lists and the EPG cache.
 * Small values (credentials, account status, favourites, recent ids, continue items) live in one
 * SharedPreferences file, encrypted when that can be created. Channel, movie and series lists are
 * JSON arrays in the cache directory. EPG is one JSON file per channel plus a metadata file whose
 * version and updated_at decide whether the cache is read at all. Private extension functions
 * convert each type to and from JSON, and read failures give empty results instead of exceptions.
 */
package com.personal.auroraiptv.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.personal.auroraiptv.data.models.AccountInfo
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Four days ahead of now.
private const val EPG_CACHE_FUTURE_RETENTION_MILLIS = 345_600_000L

// One day before now.
private const val EPG_CACHE_PAST_RETENTION_MILLIS = 86_400_000L

private const val EPG_CACHE_VERSION = 9

class LocalStore(context: Context, cacheDir: File = context.cacheDir) {
    /**
     * Preferences are opened from the application context, with an encrypted file when that can be
     * created and a plain one otherwise.
     */
    private val prefs: SharedPreferences = context.applicationContext.securePreferences()
    /**
     * Each list cache is a whole-file JSON array that every save rewrites.
     */
    private val channelsCacheFile = File(cacheDir, "channels_cache_v1.json")
    private val vodCacheFile = File(cacheDir, "vod_cache_v1.json")
    private val seriesCacheFile = File(cacheDir, "series_cache_v1.json")

    // ─── EPG cache ───────────────────────────────────────────────────────────────
    // EPG is kept in app-cache JSON files (one per channel) instead of
    // SharedPreferences, and only programmes from one day back to four days
    // ahead are retained.
    private val epgCacheFile = File(cacheDir, "epg_cache_v4.json")
    /**
     * epgCacheDir holds one JSON file per channel, named by epgFileFor; epgMetaFile records when,
     * and under which version, the cache was last fully written.
     */
    private val epgCacheDir = File(cacheDir, "epg_cache_v5")
    private val epgMetaFile = File(cacheDir, "epg_cache_meta.json")

    /**
     * Runs on every construction; commit writes synchronously, so the legacy keys are gone before
     * any getter runs.
     */
    init {
        // Remove old large SharedPreferences blobs and the old single-file EPG cache.
        prefs.edit()
            .remove(KEY_CHANNELS)
            .remove(KEY_VOD_ITEMS)
            .remove(KEY_SERIES_ITEMS)
            .remove(KEY_EPG_CACHE)
            .remove(KEY_EPG_CACHE_UPDATED_AT)
            .remove(KEY_EPG_CACHE_VERSION)
            .commit()

        // The older single-file EPG cache is deleted if it is still present.
        if (epgCacheFile.exists()) epgCacheFile.delete()
    }

    /** Exposes the same preferences file to other stores in the module. */
    internal fun settingsPrefs(): android.content.SharedPreferences = prefs

    /**
     * apply writes to disk asynchronously, but getCredentials in this process sees the new values
     * at once.
     */
    fun saveCredentials(credentials: Credentials) {
        prefs.edit()
            .putString(KEY_SERVER_URL, credentials.serverUrl)
            .putString(KEY_USERNAME, credentials.username)
            .putString(KEY_PASSWORD, credentials.password)
            .apply()
    }

    /**
     * All three values must be stored; if any one is missing, the result is null.
     */
    fun getCredentials(): Credentials? {
        val serverUrl = prefs.getString(KEY_SERVER_URL, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return Credentials(serverUrl, username, password)
    }

    fun saveAccountInfo(info: AccountInfo) {
        val editor = prefs.edit()
            .putString(KEY_ACCOUNT_STATUS, info.status)

        // A null expiry is stored as 0, which getAccountInfo reads back as null.
        if (info.expiresAt != null) {
            editor.putLong(KEY_ACCOUNT_EXPIRES_AT, info.expiresAt)
        } else {
            editor.putLong(KEY_ACCOUNT_EXPIRES_AT, 0L)
        }

        editor.apply()
    }

    fun getAccountInfo(): AccountInfo? {
        val status = prefs.getString(KEY_ACCOUNT_STATUS, null)
        val expiresAt = prefs.getLong(KEY_ACCOUNT_EXPIRES_AT, 0L).takeIf { it > 0 }

        // Null only when neither a status nor a positive expiry is stored.
        if (status == null && expiresAt == null) return null

        return AccountInfo(status, expiresAt)
    }

    // ─── Channels ────────────────────────────────────────────────────────────────
    // Large lists are cached in JSON files rather than in SharedPreferences.

    fun saveChannels(channels: List<LiveChannel>) {
        // Overwrites the whole cache file; a write failure is logged, not thrown.
        val array = JSONArray()
        channels.forEach { array.put(it.toJson()) }
        writeJsonArray(channelsCacheFile, array)
    }

    fun getChannels(): List<LiveChannel> {
        val text = readText(channelsCacheFile) ?: return emptyList()
        // Any parse error discards the whole list instead of returning the rows before the bad
        // one.
        return runCatching {
            val array = JSONArray(text)
            List(array.length()) { array.getJSONObject(it).toChannel() }
        }.getOrElse { emptyList() }
    }

    // ─── VOD ─────────────────────────────────────────────────────────────────────

    fun saveVodItems(items: List<VodItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        writeJsonArray(vodCacheFile, array)
    }

    fun getVodItems(): List<VodItem> {
        val text = readText(vodCacheFile) ?: return emptyList()
        return runCatching {
            val array = JSONArray(text)
            List(array.length()) { array.getJSONObject(it).toVodItem() }
        }.getOrElse { emptyList() }
    }

    // ─── Series ──────────────────────────────────────────────────────────────────

    fun saveSeriesItems(items: List<SeriesItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        writeJsonArray(seriesCacheFile, array)
    }

    fun getSeriesItems(): List<SeriesItem> {
        val text = readText(seriesCacheFile) ?: return emptyList()
        return runCatching {
            val array = JSONArray(text)
            List(array.length()) { array.getJSONObject(it).toSeriesItem() }
        }.getOrElse { emptyList() }
    }

    // ─── Favourites ──────────────────────────────────────────────────────────────

    fun toggleFavourite(channelId: String): Set<String> {
        // Works on a new mutable copy: add returns false when the id is already present, and that
        // case removes it, so calling twice restores the original set.
        val updated = getFavouriteIds().toMutableSet().apply {
            if (!add(channelId)) remove(channelId)
        }
        // The returned set is the one just stored.
        prefs.edit().putStringSet(KEY_FAVOURITES, updated).apply()
        return updated
    }

    fun getFavouriteIds(): Set<String> {
        return prefs.getStringSet(KEY_FAVOURITES, emptySet()).orEmpty()
    }

    // ─── Recently watched ────────────────────────────────────────────────────────

    fun addRecentlyWatched(channelId: String) {
        // Moves the id to the front without duplicates and keeps at most 20: with a, b, c stored,
        // adding b gives b, a, c.
        val updated = (listOf(channelId) + getRecentlyWatchedIds().filterNot { it == channelId }).take(20)
        prefs.edit().putString(KEY_RECENT, JSONArray(updated).toString()).apply()
    }

    fun getRecentlyWatchedIds(): List<String> {
        val json = prefs.getString(KEY_RECENT, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(json)
            List(array.length()) { index -> array.getString(index) }
        }.getOrElse { emptyList() }
    }

    // ─── Continue watching ───────────────────────────────────────────────────────

    fun addContinueItem(item: ContinueItem) {
        // The same front-insert rule, keyed by item id and capped at 20, so re-adding an item
        // replaces its old entry and progress.
        val updated = (listOf(item) + getContinueItems().filterNot { it.id == item.id }).take(20)
        val array = JSONArray()
        updated.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_CONTINUE_ITEMS, array.toString()).apply()
    }

    /**
     * Replaces the list outright, keeping only the first 20 items in the given order.
     */
    fun clearAndSetContinueItems(items: List<ContinueItem>) {
        val array = JSONArray()
        items.take(20).forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_CONTINUE_ITEMS, array.toString()).apply()
    }

    fun getContinueItems(): List<ContinueItem> {
        val json = prefs.getString(KEY_CONTINUE_ITEMS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(json)
            List(array.length()) { index -> array.getJSONObject(index).toContinueItem() }
        }.getOrElse { emptyList() }
    }

    // ─── EPG cache (file-backed JSON) ────────────────────────────────────────────

    fun saveEpgProgrammes(programmesByChannel: Map<String, List<EpgProgramme>>) {
        // An empty map returns before anything is touched, so the metadata timestamp is not
        // refreshed.
        if (programmesByChannel.isEmpty()) return

        // Delete the legacy EPG blob from SharedPreferences.
        prefs.edit()
            .remove(KEY_EPG_CACHE)
            .remove(KEY_EPG_CACHE_UPDATED_AT)
            .remove(KEY_EPG_CACHE_VERSION)
            .apply()

        // Each channel's file is merged, filtered and replaced in turn; an exception for any
        // channel ends the loop and skips the metadata, leaving the files written before it in
        // place.
        runCatching {
            if (!epgCacheDir.exists()) epgCacheDir.mkdirs()

            val now = System.currentTimeMillis()
            // The window is relative to now: 86,400,000 ms back and 345,600,000 ms ahead, so a
            // programme that ended 25 hours ago, or one starting in five days, is dropped.
            val earliestStart = now - EPG_HISTORY_WINDOW_MS
            val latestStart = now + EPG_FUTURE_WINDOW_MS

            programmesByChannel.forEach { (channelId, programmes) ->
                val file = epgFileFor(channelId)
                // Cached programmes come before new ones, so distinctBy keeps the cached copy when
                // start, stop and title all match, and a changed description in the new data is
                // not stored. Existing files are merged whatever version the metadata records.
                val merged = (readEpgProgrammesFromFile(file) + programmes)
                    .asSequence()
                    .filter { it.stopAt > it.startAt && it.stopAt > earliestStart && it.startAt < latestStart }
                    .distinctBy { "${it.startAt}:${it.stopAt}:${it.title}" }
                    .sortedBy { it.startAt }

                val array = JSONArray()
                merged.forEach { array.put(it.toJson()) }

                // Write via a temp file, then rename it over the target.
                val tmp = File(file.parentFile, "${file.name}.tmp")
                // The full array goes to a .tmp file first and is renamed over the target; if that
                // rename fails, the target is deleted and the rename tried once more, and a second
                // failure aborts the loop.
                tmp.bufferedWriter().use { it.write(array.toString()) }
                if (!tmp.renameTo(file)) {
                    file.delete()
                    if (!tmp.renameTo(file)) throw IllegalStateException("Could not replace ${file.name}")
                }
            }
        }.onFailure {
            // An EPG write failure is logged, not thrown.
            Log.e("AuroraEPG", "Failed to write EPG cache files: ${it.message}")
            return
        }

        // channels counts the .json files in the directory, so .tmp leftovers are not included; if
        // listing fails, the size of the input map is used.
        runCatching {
            // Metadata is written only after all channel files were written.
            val metadata = JSONObject()
                .put("updated_at", System.currentTimeMillis())
                .put("version", EPG_CACHE_VERSION)
                .put("channels", epgCacheDir.listFiles { file -> file.extension == "json" }?.size ?: programmesByChannel.size)
            epgMetaFile.bufferedWriter().use { it.write(metadata.toString()) }
            Log.i("AuroraEPG", "Saved EPG cache for ${programmesByChannel.size} channels")
        }.onFailure {
            Log.e("AuroraEPG", "Failed to write EPG meta file: ${it.message}")
        }
    }

    /**
     * Returns an empty map unless the metadata version matches; channels with no file or an empty
     * file are left out. Stored programmes are not filtered by time here.
     */
    fun getCachedEpgProgrammes(channelIds: Collection<String>): Map<String, List<EpgProgramme>> {
        if (!isEpgCacheVersionCurrent()) return emptyMap()
        return channelIds.mapNotNull { channelId ->
            val file = epgFileFor(channelId)
            if (!file.exists()) return@mapNotNull null
            val programmes = readEpgProgrammesFromFile(file)
            if (programmes.isEmpty()) null else channelId to programmes
        }.toMap()
    }

    /**
     * True only for a current cache written less than maxAgeMillis ago: with a 6-hour limit, a
     * cache written 2 hours ago is fresh and one written 7 hours ago is not.
     */
    fun isEpgCacheFresh(maxAgeMillis: Long): Boolean {
        if (!isEpgCacheVersionCurrent()) return false
        val updatedAt = readEpgMeta()?.optLong("updated_at", 0L) ?: 0L
        return updatedAt > 0 && System.currentTimeMillis() - updatedAt < maxAgeMillis
    }

    /**
     * Changing EPG_CACHE_VERSION makes any existing cache read as absent until a save writes new
     * metadata.
     */
    private fun isEpgCacheVersionCurrent(): Boolean {
        val metadata = readEpgMeta() ?: return false
        return metadata.optInt("version", 0) == EPG_CACHE_VERSION && epgCacheDir.exists()
    }

    private fun readEpgMeta(): JSONObject? {
        if (!epgMetaFile.exists()) return null
        return runCatching { JSONObject(epgMetaFile.bufferedReader().use { it.readText() }) }.getOrNull()
    }

    private fun epgFileFor(channelId: String): File {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // the name is cut to 80 characters, and the unsigned hex hashCode of the raw id is
        // appended, so ids that sanitise alike, such as a b and a/b, still get different files
        // unless their hashes collide.
        val safe = channelId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "channel" }
        val hash = channelId.hashCode().toUInt().toString(16)
        return File(epgCacheDir, "${safe}_${hash}.json")
    }

    private fun readEpgProgrammesFromFile(file: File): List<EpgProgramme> {
        if (!file.exists()) return emptyList()
        // A corrupt or unreadable file is logged and read as empty, so the next save for that
        // channel rewrites it from the new data alone.
        return runCatching {
            val array = JSONArray(file.bufferedReader().use { it.readText() })
            val parsed = List(array.length()) { array.getJSONObject(it).toEpgProgramme() }
            val filtered = parsed.filter { it.stopAt > it.startAt }
            // Drops rows whose stop is not after their start and duplicates by start, stop and
            // title, keeping the first, then sorts by start; coerceAtLeast(1) only keeps the
            // initial capacity positive.
            val seen = HashSet<String>(filtered.size.coerceAtLeast(1))
            filtered.filter { seen.add("${it.startAt}:${it.stopAt}:${it.title}") }.sortedBy { it.startAt }
        }.onFailure {
            Log.e("AuroraEPG", "Failed to read EPG cache file ${file.name}: ${it.message}")
        }.getOrDefault(emptyList())
    }

    // ─── File cache helpers ──────────────────────────────────────────────────────

    private fun writeJsonArray(file: File, array: JSONArray) {
        runCatching {
            file.bufferedWriter().use { it.write(array.toString()) }
        }.onFailure {
            Log.e("AuroraEPG", "Failed to write ${file.name}: ${it.message}")
        }
    }

    private fun readText(file: File): String? {
        if (!file.exists()) return null
        return runCatching {
            file.bufferedReader().use { it.readText() }
        }.onFailure {
            Log.e("AuroraEPG", "Failed to read ${file.name}: ${it.message}")
        }.getOrNull()
    }

    // ─── JSON serialisation ──────────────────────────────────────────────────────

    private fun LiveChannel.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("categoryId", categoryId)
        .put("categoryName", categoryName)
        .put("logoUrl", logoUrl)
        .put("streamUrl", streamUrl)
        .put("epgChannelId", epgChannelId)

    /**
     * Optional fields read back as null when blank or when they hold the literal text null; a null
     * passed to put by toJson stores no key, which optString then reads as blank.
     */
    private fun JSONObject.toChannel(): LiveChannel = LiveChannel(
        id = optString("id"),
        name = optString("name"),
        categoryId = optString("categoryId"),
        categoryName = optString("categoryName"),
        logoUrl = optString("logoUrl").ifBlank { null }.takeUnless { it == "null" },
        streamUrl = optString("streamUrl"),
        epgChannelId = optString("epgChannelId").ifBlank { null }.takeUnless { it == "null" }
    )

    /**
     * Only list fields are written, so plot, cast and the other detail fields are not cached.
     */
    private fun VodItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("categoryId", categoryId)
        .put("categoryName", categoryName)
        .put("posterUrl", posterUrl)
        .put("streamUrl", streamUrl)
        .put("rating", rating)
        .put("releaseYear", releaseYear)

    private fun JSONObject.toVodItem(): VodItem = VodItem(
        id = optString("id"),
        name = optString("name"),
        categoryId = optString("categoryId"),
        categoryName = optString("categoryName"),
        posterUrl = optString("posterUrl").ifBlank { null }.takeUnless { it == "null" },
        streamUrl = optString("streamUrl"),
        rating = optString("rating").ifBlank { null }.takeUnless { it == "null" },
        releaseYear = optString("releaseYear").ifBlank { null }.takeUnless { it == "null" }
    )

    private fun SeriesItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("categoryId", categoryId)
        .put("categoryName", categoryName)
        .put("posterUrl", posterUrl)
        .put("rating", rating)
        .put("releaseYear", releaseYear)

    private fun JSONObject.toSeriesItem(): SeriesItem = SeriesItem(
        id = optString("id"),
        name = optString("name"),
        categoryId = optString("categoryId"),
        categoryName = optString("categoryName"),
        posterUrl = optString("posterUrl").ifBlank { null }.takeUnless { it == "null" },
        rating = optString("rating").ifBlank { null }.takeUnless { it == "null" },
        releaseYear = optString("releaseYear").ifBlank { null }.takeUnless { it == "null" }
    )

    private fun ContinueItem.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("posterUrl", posterUrl)
        .put("streamUrl", streamUrl)
        .put("watchedPercentage", watchedPercentage)

    /**
     * watchedPercentage defaults to 0 when it is absent or not numeric.
     */
    private fun JSONObject.toContinueItem(): ContinueItem = ContinueItem(
        id = optString("id"),
        title = optString("title"),
        subtitle = optString("subtitle"),
        posterUrl = optString("posterUrl").ifBlank { null }.takeUnless { it == "null" },
        streamUrl = optString("streamUrl"),
        watchedPercentage = optDouble("watchedPercentage", 0.0).toFloat()
    )

    private fun EpgProgramme.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("description", description)
        .put("startAt", startAt)
        .put("stopAt", stopAt)

    /**
     * title falls back to Programme unavailable only when the key is missing; missing times read
     * as 0, which the readers' stop-after-start filter then drops.
     */
    private fun JSONObject.toEpgProgramme(): EpgProgramme = EpgProgramme(
        id = optString("id"),
        title = optString("title", "Programme unavailable"),
        description = optString("description").ifBlank { null }.takeUnless { it == "null" },
        startAt = optLong("startAt"),
        stopAt = optLong("stopAt")
    )

    // ─── Encrypted prefs (for small scalar values only) ──────────────────────────

    private fun Context.securePreferences(): SharedPreferences {
        // Builds encrypted preferences with an AES256-GCM master key. If any step throws, a plain
        // private preferences file with a different name is used instead, and values stored in one
        // file cannot be seen through the other.
        return runCatching {
            val masterKey = MasterKey.Builder(this)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                this,
                "aurora_secure_store",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrElse {
            getSharedPreferences("aurora_local_store", Context.MODE_PRIVATE)
        }
    }

    private companion object {
        // Credentials & account (small scalars)
        const val KEY_SERVER_URL      = "server_url"
        const val KEY_USERNAME        = "username"
        const val KEY_PASSWORD        = "password"
        const val KEY_ACCOUNT_STATUS     = "account_status"
        const val KEY_ACCOUNT_EXPIRES_AT = "account_expires_at"

        /** Small key-value sets only: favourites, recent IDs, continue items. */
        const val KEY_FAVOURITES    = "favourites"
        const val KEY_RECENT        = "recent"
        const val KEY_CONTINUE_ITEMS = "continue_items"

        /** Legacy large blobs — removed in init{}. */
        const val KEY_CHANNELS      = "channels"
        const val KEY_VOD_ITEMS     = "vod_items"
        const val KEY_SERIES_ITEMS  = "series_items"

        /** Legacy EPG blob keys — removed in init{}. */
        const val KEY_EPG_CACHE            = "epg_cache"
        const val KEY_EPG_CACHE_UPDATED_AT = "epg_cache_updated_at"
        const val KEY_EPG_CACHE_VERSION    = "epg_cache_version"

        /**
         * Must equal the version stored in epg_cache_meta.json for the EPG cache to be read.
         */
        const val EPG_CACHE_VERSION          = 9
        /**
         * 24 * 60 * 60,000 = 86,400,000 ms, so one day of past programmes is kept.
         */
        const val EPG_HISTORY_WINDOW_MS      = 24 * 60 * 60_000L
        /**
         * 4 * 24 * 60 * 60,000 = 345,600,000 ms, so four days of future programmes are kept.
         */
        const val EPG_FUTURE_WINDOW_MS       = 4 * 24 * 60 * 60_000L
    }
}
