/*
 * Talks to an Xtream-style player API over HTTP and turns its JSON and XMLTV answers into the
 * app's model types. Each JSON call goes through get, getArray or getObject, which move to the IO
 * dispatcher and call execute, the one place that builds the player_api.php request and throws
 * IOException on a bad URL or a non-2xx status. List calls map rows field by field, fill gaps with
 * defaults and drop rows without an id or name. EPG comes two ways: getShortEpg merges two JSON
 * endpoints, while getXmltvEpg streams an XMLTV document into parseXmltvEpg, which keeps only the
 * requested channels inside a time window.
 */
package com.personal.auroraiptv.data.api

import android.util.Base64
import android.util.Log
import com.personal.auroraiptv.data.models.AccountInfo
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.LiveCategory
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesCategory
import com.personal.auroraiptv.data.models.SeriesEpisode
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodCategory
import com.personal.auroraiptv.data.models.VodItem
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Builds the shared client: a connect attempt fails after five seconds, while a read may wait up
 * to ninety seconds between bytes, which leaves room for slow, large bodies such as the xmltv.php
 * guide.
 */
private fun buildHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .hostnameVerifier(::allowAllHostnames)
        .build()
}

private fun allowAllHostnames(hostname: String, session: SSLSession): Boolean = true

/**
 * httpClient is internal so XtreamXmltvEpgFetch can send its xmltv.php request through the same
 * client and settings; another client can be passed in through the constructor.
 */
class XtreamApiClient(
    internal val httpClient: OkHttpClient = buildHttpClient()
) {
    /**
     * Calls player_api.php with no action and accepts the account when user_info.auth reads as 1,
     * as text or as a number, or when user_info.status equals Active ignoring case. A missing
     * user_info gives false, while network, HTTP and JSON failures propagate as exceptions.
     */
    suspend fun validate(credentials: Credentials): Boolean {
        val userInfo = get(credentials).optJSONObject("user_info") ?: return false
        val auth = userInfo.optString("auth")
        return auth == "1" || userInfo.optInt("auth", 0) == 1 || userInfo.optString("status").equals("Active", true)
    }

    suspend fun getAccountInfo(credentials: Credentials): AccountInfo {
        val userInfo = get(credentials).optJSONObject("user_info") ?: JSONObject()
        // exp_date is in seconds since the epoch. Blank, 0 and the text null mean no expiry, a
        // non-numeric value also gives null through toLongOrNull, and a value such as 1000 becomes
        // 1,000,000 ms below.
        val expiresAtSeconds = userInfo.optString("exp_date").takeIf { it.isNotBlank() && it != "0" && it != "null" }?.toLongOrNull()
        return AccountInfo(
            status = userInfo.optString("status").takeIf { it.isNotBlank() },
            expiresAt = expiresAtSeconds?.times(1000)
        )
    }

    /**
     * Rows without a category_id are dropped after mapping; a missing name falls back to
     * Uncategorised.
     */
    suspend fun getLiveCategories(credentials: Credentials): List<LiveCategory> {
        val rows = getArray(credentials, "get_live_categories")
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            LiveCategory(
                id = item.optString("category_id"),
                name = item.optString("category_name", "Uncategorised")
            )
        }.filter { it.id.isNotBlank() }
    }

    suspend fun getLiveStreams(credentials: Credentials, categories: List<LiveCategory>): List<LiveChannel> {
        // Category names are looked up by id; a stream whose category is not in the given list is
        // labelled Live TV.
        val categoryNames = categories.associate { it.id to it.name }
        val rows = getArray(credentials, "get_live_streams")
        // Rows are mapped first and filtered afterwards, so a row lacking a stream_id or with a
        // blank name is built and then discarded.
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            val streamId = item.optString("stream_id")
            val categoryId = item.optString("category_id")
            // Streams default to the ts container when container_extension is missing or blank;
            // the extension becomes the suffix of the playback URL.
            val extension = item.optString("container_extension", "ts").ifBlank { "ts" }
            // The EPG id comes from epg_channel_id, else from epg_id. Blank values and the literal
            // text null, which optString yields for a JSON null, both count as missing.
            val epgChannelId = item.optString("epg_channel_id").takeIf { it.isNotBlank() && it != "null" }
                ?: item.optString("epg_id").takeIf { it.isNotBlank() && it != "null" }
            LiveChannel(
                id = streamId,
                name = item.optString("name", "Untitled channel"),
                categoryId = categoryId,
                categoryName = categoryNames[categoryId] ?: "Live TV",
                logoUrl = item.optString("stream_icon").takeIf { it.isNotBlank() },
                streamUrl = credentials.liveStreamUrl(streamId, extension),
                epgChannelId = epgChannelId,
            )
        }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
    }

    suspend fun getVodCategories(credentials: Credentials): List<VodCategory> {
        val rows = getArray(credentials, "get_vod_categories")
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            VodCategory(
                id = item.optString("category_id"),
                name = item.optString("category_name", "Movies")
            )
        }.filter { it.id.isNotBlank() }
    }

    suspend fun getVodStreams(credentials: Credentials, categories: List<VodCategory>): List<VodItem> {
        val categoryNames = categories.associate { it.id to it.name }
        val rows = getArray(credentials, "get_vod_streams")
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            val streamId = item.optString("stream_id")
            val categoryId = item.optString("category_id")
            // Movies default to mp4 when no container is given, and a movie whose category is not
            // in the list is labelled Movies.
            val extension = item.optString("container_extension", "mp4").ifBlank { "mp4" }
            VodItem(
                id = streamId,
                name = item.optString("name", "Untitled movie"),
                categoryId = categoryId,
                categoryName = categoryNames[categoryId] ?: "Movies",
                posterUrl = item.optString("stream_icon").takeIf { it.isNotBlank() },
                streamUrl = credentials.movieStreamUrl(streamId, extension),
                rating = item.optString("rating").takeIf { it.isNotBlank() },
                releaseYear = item.optString("year").takeIf { it.isNotBlank() },
            )
        }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
    }

    suspend fun getSeriesCategories(credentials: Credentials): List<SeriesCategory> {
        val rows = getArray(credentials, "get_series_categories")
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            SeriesCategory(
                id = item.optString("category_id"),
                name = item.optString("category_name", "TV"),
            )
        }.filter { it.id.isNotBlank() }
    }

    suspend fun getSeries(credentials: Credentials, categories: List<SeriesCategory>): List<SeriesItem> {
        val categoryNames = categories.associate { it.id to it.name }
        val rows = getArray(credentials, "get_series")
        return (0 until rows.length()).map { index ->
            val item = rows.getJSONObject(index)
            val seriesId = item.optString("series_id")
            val categoryId = item.optString("category_id")
            // releaseDate supplies the year from its first four characters when it has at least
            // four; otherwise the year field is used, and a blank year gives null.
            val rawReleaseDate = item.optString("releaseDate").takeIf { it.length >= 4 }
            val releaseYear = rawReleaseDate?.take(4) ?: item.optString("year").takeIf { it.isNotBlank() }
            // The poster prefers cover and falls back to stream_icon; a series whose category is
            // not in the list is labelled TV.
            SeriesItem(
                id = seriesId,
                name = item.optString("name", "Untitled series"),
                categoryId = categoryId,
                categoryName = categoryNames[categoryId] ?: "TV",
                posterUrl = item.optString("cover").takeIf { it.isNotBlank() }
                    ?: item.optString("stream_icon").takeIf { it.isNotBlank() },
                rating = item.optString("rating").takeIf { it.isNotBlank() },
                releaseYear = releaseYear,
            )
        }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
    }

    /**
     * Fetches one movie's details with get_vod_info. Any failure in the request or in parsing, and
     * a response without info, gives null. The return inside runCatching leaves getVodInfo itself
     * because the lambda is inlined.
     */
    suspend fun getVodInfo(credentials: Credentials, vodId: String): VodItem? = runCatching {
        val root = getObject(credentials, "get_vod_info", "vod_id" to vodId)
        val info = root.optJSONObject("info") ?: return null
        val movieData = root.optJSONObject("movie_data")
        // container_extension is read from movie_data and defaults to mp4 when movie_data or the
        // field is missing or blank.
        val extension = movieData?.optString("container_extension", "mp4")?.ifBlank { "mp4" } ?: "mp4"
        // name falls back to movie_data.name; categoryName is always empty here, as no category
        // list is consulted; releaseYear takes the first four characters of releasedate; ageRating
        // skips an age of 0 and falls back to mpaa_rating; backdropUrl accepts backdrop_path as a
        // string starting with http, else its first non-blank entry when it is an array, because
        // optString on an array yields the array's JSON text, which does not start with http.
        VodItem(
            id = vodId,
            name = info.optString("name").ifBlank { movieData?.optString("name") ?: "" },
            categoryId = movieData?.optString("category_id") ?: "",
            categoryName = "",
            posterUrl = info.optString("movie_image").takeIf { it.isNotBlank() },
            streamUrl = credentials.movieStreamUrl(vodId, extension),
            rating = info.optString("rating").takeIf { it.isNotBlank() },
            releaseYear = info.optString("releasedate").takeIf { it.length >= 4 }?.take(4)
                ?: info.optString("year").takeIf { it.isNotBlank() },
            plot = info.optString("plot").takeIf { it.isNotBlank() },
            cast = info.optString("cast").takeIf { it.isNotBlank() },
            director = info.optString("director").takeIf { it.isNotBlank() },
            genre = info.optString("genre").takeIf { it.isNotBlank() },
            durationMins = parseDurationToMins(info.optString("duration").takeIf { it.isNotBlank() }),
            ageRating = info.optString("age").takeIf { it.isNotBlank() && it != "0" }
                ?: info.optString("mpaa_rating").takeIf { it.isNotBlank() },
            backdropUrl = info.optString("backdrop_path").takeIf { it.isNotBlank() && it.startsWith("http") }
                ?: info.optJSONArray("backdrop_path")?.let { arr ->
                    if (arr.length() > 0) arr.optString(0).takeIf { it.isNotBlank() } else null
                },
        )
    }.getOrNull()

    /**
     * Series counterpart of getVodInfo using get_series_info, with the same null-on-failure rule.
     * Episodes in the same response are ignored here; getSeriesEpisodes reads them with a separate
     * request.
     */
    suspend fun getSeriesInfo(credentials: Credentials, seriesId: String): SeriesItem? = runCatching {
        val root = getObject(credentials, "get_series_info", "series_id" to seriesId)
        val info = root.optJSONObject("info") ?: return null
        // Unlike getVodInfo, an age of 0 is dropped with no mpaa_rating fallback, and
        // backdrop_path is only taken when it is an http string.
        SeriesItem(
            id = seriesId,
            name = info.optString("name").ifBlank { "" },
            categoryId = info.optString("category_id") ?: "",
            categoryName = "",
            posterUrl = info.optString("cover").takeIf { it.isNotBlank() },
            rating = info.optString("rating").takeIf { it.isNotBlank() },
            releaseYear = info.optString("releaseDate").takeIf { it.length >= 4 }?.take(4)
                ?: info.optString("year").takeIf { it.isNotBlank() },
            plot = info.optString("plot").takeIf { it.isNotBlank() },
            cast = info.optString("cast").takeIf { it.isNotBlank() },
            director = info.optString("director").takeIf { it.isNotBlank() },
            genre = info.optString("genre").takeIf { it.isNotBlank() },
            ageRating = info.optString("age").takeIf { it.isNotBlank() && it != "0" },
            backdropUrl = info.optString("backdrop_path").takeIf { it.isNotBlank() && it.startsWith("http") },
        )
    }.getOrNull()

    /**
     * Reads hours and minutes and ignores seconds: 01:45:30 and 01:45 both give 1 * 60 + 45 = 105.
     * Blank or null input gives null.
     */
    private fun parseDurationToMins(duration: String?): Int? {
        if (duration.isNullOrBlank()) return null
        // Format: "HH:MM:SS" or "HH:MM" or "MM"
        val hmsRegex = Regex("""(\d+):(\d{2})(?::\d{2})?""")
        val hmsMatch = hmsRegex.find(duration)
        if (hmsMatch != null) {
            val hours = hmsMatch.groupValues[1].toIntOrNull() ?: 0
            val mins  = hmsMatch.groupValues[2].toIntOrNull() ?: 0
            return hours * 60 + mins
        }
        // Without an hours:minutes pair, the first run of digits is read as minutes, so 95 min
        // gives 95; text with no digits gives null.
        val minsRegex = Regex("""(\d+)""")
        return minsRegex.find(duration)?.groupValues?.get(1)?.toIntOrNull()
    }

    suspend fun getSeriesEpisodes(credentials: Credentials, seriesId: String): List<SeriesEpisode> {
        val root = getObject(credentials, "get_series_info", "series_id" to seriesId)
        // get_series_info returns episodes as an object keyed by season, and each key maps to an
        // array of episode objects; a missing episodes object gives an empty list.
        val seasons = root.optJSONObject("episodes") ?: return emptyList()
        val episodes = mutableListOf<SeriesEpisode>()
        val seasonKeys = seasons.keys()
        while (seasonKeys.hasNext()) {
            val seasonKey = seasonKeys.next()
            // A season key that is not a number is filed under season 0.
            val seasonNumber = seasonKey.toIntOrNull() ?: 0
            val rows = seasons.optJSONArray(seasonKey) ?: JSONArray()
            for (index in 0 until rows.length()) {
                // Entries that are not objects are skipped here, and entries without an id are
                // skipped below.
                val item = rows.optJSONObject(index) ?: continue
                val episodeId = item.optString("id")
                val info = item.optJSONObject("info")
                val extension = item.optString("container_extension", "mp4").ifBlank { "mp4" }
                if (episodeId.isNotBlank()) {
                    // Fallbacks use the position in the season array: the third entry with neither
                    // title nor episode_num becomes Episode 3 with episode number 3.
                    episodes += SeriesEpisode(
                        id = episodeId,
                        title = item.optString("title", "Episode ${index + 1}"),
                        seasonNumber = seasonNumber,
                        episodeNumber = item.optInt("episode_num", index + 1),
                        streamUrl = credentials.seriesStreamUrl(episodeId, extension),
                        posterUrl = info?.optString("movie_image")?.takeIf { it.isNotBlank() },
                        plot = info?.optString("plot")?.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
        // JSONObject key order is not guaranteed, so the result is sorted by season and then by
        // episode number; sortedWith is stable, so entries with equal season and episode keep
        // their input order.
        return episodes.sortedWith(EpisodeNumberTieBreaker(SeasonNumberComparator()))
    }

    /**
     * Makes two requests for the same stream, get_short_epg limited to 10 listings and then
     * get_simple_data_table, and merges them; if either request fails, the exception leaves this
     * method.
     */
    suspend fun getShortEpg(credentials: Credentials, streamId: String): List<EpgProgramme> {
        val shortEpgRoot = getObject(credentials, "get_short_epg", "stream_id" to streamId, "limit" to "10")
        val shortEpgListings = parseEpgProgrammes(streamId, shortEpgRoot.optJSONArray("epg_listings"))

        // Merge with the listings from get_simple_data_table.
        val simpleTableRoot = getObject(credentials, "get_simple_data_table", "stream_id" to streamId)
        // The table's rows are looked up under three array names in turn; if none exists,
        // parseEpgProgrammes receives null and yields nothing.
        val simpleTableListings = simpleTableRoot.optJSONArray("epg_listings")
            ?: simpleTableRoot.optJSONArray("listings")
            ?: simpleTableRoot.optJSONArray("programmes")
        val fallbackProgrammes = parseEpgProgrammes(streamId, simpleTableListings)

        // Short-EPG rows come first, so when both sources hold the same start, stop and title, the
        // get_short_epg entry is kept; the merged list is then ordered by start time.
        return (shortEpgListings + fallbackProgrammes)
            .distinctBy { "${it.startAt}:${it.stopAt}:${it.title}" }
            .sortedWith(ShortEpgStartAtComparator())
    }

    suspend fun getXmltvEpg(
        credentials: Credentials,
        channelIds: Set<String>,
        windowStart: Long,
        windowEnd: Long,
    ): Map<String, List<EpgProgramme>> = withContext(Dispatchers.IO) {
        // Runs the download and the parse on the IO dispatcher, since XtreamXmltvEpgFetch makes a
        // blocking call and parses the body in place.
        XtreamXmltvEpgFetch(channelIds, credentials, this@XtreamApiClient, windowStart, windowEnd).fetch()
    }

    /**
     * Parses an XMLTV stream with a pull parser, keeping programmes whose channel attribute
     * matches a requested id after both sides are trimmed and lowercased. Result keys are the
     * channel attribute exactly as written in the XML, not the caller's id, so a lookup that
     * differs in case or spacing finds nothing. Each list is sorted by start time.
     */
    internal fun parseXmltvEpg(
        inputStream: InputStream,
        channelIds: Set<String>,
        windowStart: Long,
        windowEnd: Long,
    ): Map<String, List<EpgProgramme>> {
        val result = mutableMapOf<String, MutableList<EpgProgramme>>()
        // The requested ids are normalised once, so each programme needs only one set lookup.
        val normalizedIds = channelIds.mapTo(mutableSetOf()) { it.trim().lowercase(Locale.ROOT) }
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(inputStream, null)
        var eventType = parser.eventType
        var scannedProgrammes = 0
        var programmesMatchedChannel = 0
        var programmesInWindow = 0
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                scannedProgrammes += 1
                val channelId = parser.getAttributeValue(null, "channel") ?: ""
                val startRaw = parser.getAttributeValue(null, "start") ?: ""
                val stopRaw = parser.getAttributeValue(null, "stop") ?: ""
                // Missing or unparseable start and stop times become 0, which the window test
                // below rejects.
                val startAt = parseXmltvDateMillis(startRaw)
                val stopAt = parseXmltvDateMillis(stopRaw)
                val channelMatch = normalizedIds.contains(channelId.trim().lowercase(Locale.ROOT))
                // Keeps programmes that overlap the window: for a window of 100..200, a programme
                // at 50..150 or 150..250 is kept and one at 200..300 is not; a programme whose
                // stop is not after its start is never kept.
                val inWindow = startAt > 0L && stopAt > startAt && stopAt > windowStart && startAt < windowEnd
                if (channelMatch) programmesMatchedChannel += 1

                if (channelMatch && inWindow) {
                    programmesInWindow += 1
                    var title = ""
                    var description: String? = null
                    // Walks the programme's children up to its own END_TAG, taking the text of
                    // title and desc; the END_DOCUMENT check ends the walk on a truncated
                    // document.
                    eventType = parser.next()
                    while (!(eventType == XmlPullParser.END_TAG && parser.name == "programme")) {
                        if (eventType == XmlPullParser.START_TAG) {
                            // nextText leaves the parser on the child's END_TAG, so the next
                            // parser.next() moves past it; a later title or desc overwrites an
                            // earlier one.
                            when (parser.name) {
                                "title" -> title = parser.nextText()
                                "desc" -> description = parser.nextText().takeIf { it.isNotBlank() }
                            }
                        }
                        if (eventType == XmlPullParser.END_DOCUMENT) break
                        eventType = parser.next()
                    }
                    // Programmes are grouped under the raw channel attribute, and each id joins
                    // that attribute with the start time in milliseconds.
                    val programmes = result.getOrPut(channelId) { mutableListOf() }
                    programmes += EpgProgramme(
                        id = "$channelId-$startAt",
                        title = title.ifBlank { "Programme unavailable" },
                        description = description,
                        startAt = startAt,
                        stopAt = stopAt,
                    )
                    // The parser now sits on the programme END_TAG, so nothing is left to skip.
                } else {
                    // Skips the rest of a programme that is not kept, so the outer loop never sees
                    // its children. eventType is left unchanged because the outer next() then
                    // moves past the closing tag.
                    skipCurrentTag(parser)
                }
            }
            // Advances only while the document has not ended, so the loop stops at the document
            // end.
            if (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next()
            }
        }
        // The three counters only feed this log line: all programmes seen, those on a requested
        // channel, and those also inside the window.
        Log.d("AuroraEPG", "XMLTV scanned $scannedProgrammes programmes; channel matches=$programmesMatchedChannel, window matches=$programmesInWindow, result channels=${result.size}")
        return result.mapValues { (_, list) -> list.sortedWith(ParsedXmltvStartAtComparator()) }
    }

    /**
     * Precondition: the parser sits on a START_TAG. Depth counting stops on its matching END_TAG,
     * so for <programme><title>x</title></programme> the depth goes 1, 2, 1, 0. It also stops at
     * the end of the document.
     */
    private fun skipCurrentTag(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) break
            if (next == XmlPullParser.START_TAG) depth += 1
            if (next == XmlPullParser.END_TAG) depth -= 1
        }
    }

    /**
     * Converts an XMLTV time to epoch milliseconds. It tries a 14-digit stamp with an offset, then
     * a bare 14-digit stamp read as UTC, then an ISO-like date with an offset; anything else,
     * blank input included, gives 0.
     */
    private fun parseXmltvDateMillis(raw: String): Long {
        val value = raw.trim()
        if (value.isBlank()) return 0L

        // Builds a new non-lenient SimpleDateFormat for each parse, so no formatter instance is
        // shared. Out-of-range fields such as month 13 make parse throw, and runCatching turns
        // that into null instead of a rolled-over date.
        fun parseWithFormat(input: String, pattern: String, timeZone: TimeZone = TimeZone.getDefault()): Long? =
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    this.timeZone = timeZone
                    isLenient = false
                }.parse(input)?.time
            }.getOrNull()

        // Typical XMLTV format: yyyyMMddHHmmss +0000 or +00:00 or Z
        val xmltvExact = Regex("""^(\d{14})\s*([+-]\d{2}:?\d{2}|Z).*$""").find(value)
        if (xmltvExact != null) {
            val datePart = xmltvExact.groupValues[1]
            // Offsets are reduced to the +HHMM form that the Z pattern reads: Z becomes +0000 and
            // +05:30 becomes +0530. Any text after the offset is ignored.
            val offsetPart = xmltvExact.groupValues[2].let { if (it == "Z") "+0000" else it.replace(":", "") }
            // The explicit offset in the input decides the instant, so the default zone set on the
            // formatter has no effect here.
            return parseWithFormat("$datePart $offsetPart", "yyyyMMddHHmmss Z") ?: 0L
        }

        // yyyyMMddHHmmss without an offset is read as UTC.
        if (Regex("""^\d{14}.*$""").matches(value)) {
            // Only the first 14 digits are read; anything after them, such as a malformed offset,
            // is dropped.
            val datePart = value.take(14)
            return parseWithFormat(datePart, "yyyyMMddHHmmss", TimeZone.getTimeZone("UTC")) ?: 0L
        }

        // ISO-like date with an offset.
        val normalizedValue = value
            .replace('T', ' ')
            .replace(Regex("\\s+"), " ")

        // The T separator and runs of whitespace were normalised above, so date T time and date
        // space time are read alike.
        val isoLike = Regex("""^(\d{4}-\d{2}-\d{2} \d{2}:\d{2}(?::\d{2})?)\s*([+-]\d{2}:?\d{2}|Z).*$""")
            .find(normalizedValue)
        if (isoLike != null) {
            val datePart = isoLike.groupValues[1]
            val offsetPart = isoLike.groupValues[2].let { if (it == "Z") "+0000" else it.replace(":", "") }
            // A date part of 19 characters includes seconds, as yyyy-MM-dd HH:mm:ss; a
            // 16-character date part has only minutes.
            val pattern = if (datePart.length >= 19) "yyyy-MM-dd HH:mm:ss Z" else "yyyy-MM-dd HH:mm Z"
            // If this parse fails, control falls through to the final return of 0.
            parseWithFormat("$datePart $offsetPart", pattern)?.let { return it }
        }

        return 0L
    }

    /**
     * Turns a JSON listings array into programmes. Null counts as empty, rows that are not objects
     * become empty objects whose times parse to 0, and every row whose start is 0 or whose stop is
     * not after its start is dropped and counted in a warning.
     */
    private fun parseEpgProgrammes(streamId: String, listings: JSONArray?): List<EpgProgramme> {
        val rows = listings ?: JSONArray()
        if (rows.length() == 0) {
            Log.d("AuroraEPG", "No epg_listings rows for stream $streamId")
        }
        val all = (0 until rows.length()).map { index ->
            val item = rows.optJSONObject(index) ?: JSONObject()
            // Each time is looked up under several key names in order, numeric seconds keys first
            // and then date-time text keys.
            val startAt = parseEpgTimeMillis(item, listOf("start_timestamp", "startTimestamp", "start_time"), listOf("start", "start_at", "begin"))
            val stopAt = parseEpgTimeMillis(item, listOf("stop_timestamp", "stopTimestamp", "end_timestamp", "stop_time", "end_time"), listOf("end", "stop", "stop_at", "end_at"))
            // id falls back to streamId-index, such as 42-3 for the fourth row of stream 42; title
            // and description pass through decodeMaybeBase64, and a blank title becomes Programme
            // unavailable.
            EpgProgramme(
                id = item.optString("id", "$streamId-$index"),
                title = decodeMaybeBase64(item.optString("title")).ifBlank { "Programme unavailable" },
                description = decodeMaybeBase64(item.optString("description")).takeIf { it.isNotBlank() },
                startAt = startAt,
                stopAt = stopAt,
            )
        }
        val valid = all.filter { it.startAt > 0L && it.stopAt > it.startAt }
        val dropped = all.size - valid.size
        if (dropped > 0) {
            Log.w("AuroraEPG", "Stream $streamId: dropped $dropped/${all.size} programmes (invalid times)")
        }
        return valid
    }

    /**
     * This no-action call is the one validate and getAccountInfo read user_info from.
     */
    private suspend fun get(credentials: Credentials): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(execute(credentials))
    }

    /**
     * Each helper moves the blocking execute call to the IO dispatcher; a body that is not valid
     * JSON makes the JSON constructor throw JSONException.
     */
    private suspend fun getArray(credentials: Credentials, action: String): JSONArray = withContext(Dispatchers.IO) {
        JSONArray(execute(credentials, action))
    }

    /**
     * Extra parameters become query parameters; when keys repeat, toMap keeps the last value.
     */
    private suspend fun getObject(credentials: Credentials, action: String, vararg params: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        JSONObject(execute(credentials, action, params.toMap()))
    }

    /**
     * Builds and sends every JSON request, blocking the calling thread. The query always carries
     * username and password, adds action only when one is given, then each extra parameter. A
     * non-2xx status throws IOException; a missing body returns an empty string, which the JSON
     * constructors in the callers then reject.
     */
    private fun execute(
        credentials: Credentials,
        action: String? = null,
        extraParams: Map<String, String> = emptyMap()
    ): String {
        // toHttpUrlOrNull gives null for anything that is not an http or https URL, so such a
        // server address throws IOException before any network activity.
        val baseUrl = "${credentials.normalizedServerUrl}/player_api.php".toHttpUrlOrNull()
            ?: throw IOException("Server URL is not valid")
        // addQueryParameter percent-encodes each value, so special characters in the credentials
        // reach the server intact.
        val urlBuilder = baseUrl.newBuilder()
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
        if (action != null) {
            urlBuilder.addQueryParameter("action", action)
        }
        extraParams.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }

        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("User-Agent", "AuroraIPTV/0.1")
            .build()

        // use closes the response on every path, including the throw on an HTTP error.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Server returned HTTP ${response.code}")
            return response.body?.string().orEmpty()
        }
    }

    /**
     * Playback URLs put the kind (live, movie or series), the username, the password, and the id
     * with its extension into the path.
     */
    private fun Credentials.liveStreamUrl(streamId: String, extension: String): String =
        "$normalizedServerUrl/live/$username/$password/$streamId.$extension"

    private fun Credentials.movieStreamUrl(streamId: String, extension: String): String =
        "$normalizedServerUrl/movie/$username/$password/$streamId.$extension"

    private fun Credentials.seriesStreamUrl(episodeId: String, extension: String): String =
        "$normalizedServerUrl/series/$username/$password/$episodeId.$extension"

    /**
     * Tries to read the value as Base64 of UTF-8 text; when Base64.decode throws on invalid input,
     * the original string is returned unchanged. Any value that does decode is replaced by its
     * decoded form.
     */
    private fun decodeMaybeBase64(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault(value)
    }

    /**
     * Resolves an EPG row's time to epoch milliseconds from whichever key holds a usable value,
     * trying numeric seconds first and then several text formats, and returns 0 when nothing
     * parses.
     */
    private fun parseEpgTimeMillis(
        item: JSONObject,
        timestampKeys: List<String>,
        dateTimeKeys: List<String>,
    ): Long {
        // 1) Prefer numeric Unix timestamp fields when available.
        val numericSeconds = timestampKeys
            .asSequence()
            .map { item.optString(it) }
            .firstNotNullOfOrNull { raw ->
                raw.takeIf { it.isNotBlank() && it != "0" && it != "null" }?.toLongOrNull()?.takeIf { it > 0L }
            }
        // The first timestamp key holding a positive integer wins and is read as seconds, so 1200
        // becomes 1,200,000 ms; keys holding 0, null or non-numbers are passed over.
        if (numericSeconds != null && numericSeconds > 0L) {
            return numericSeconds * 1000L
        }

        // Only the first non-blank date-time key is tried; if its text fails every format below,
        // later keys are not consulted.
        val raw = dateTimeKeys
            .asSequence()
            .map { item.optString(it).trim() }
            .firstOrNull { it.isNotBlank() }
            ?: return 0L

        // 2) Xtream/XMLTV common format: yyyyMMddHHmmss +0000
        Regex("""^(\d{14})\s*([+-]\d{4}|Z)\s*$""").find(raw)?.let { match ->
            val datePart = match.groupValues[1]
            // Unlike parseXmltvDateMillis, this compact form accepts only +HHMM or Z as the
            // offset, with nothing after it.
            val offsetPart = if (match.groupValues[2] == "Z") "+0000" else match.groupValues[2]
            val parsed = runCatching {
                SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { isLenient = false }
                    .parse("$datePart $offsetPart")
                    ?.time
            }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }

        // 3) Compact datetime without an offset, read as UTC: yyyyMMddHHmmss
        if (raw.matches(Regex("""^\d{14}$"""))) {
            // Exactly 14 digits with nothing else, read in UTC.
            val parsed = runCatching {
                SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)?.time
            }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }

        // 4) ISO-like values.
        val normalizedValue = raw
            .replace('T', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()

        Regex("""^(\d{4}-\d{2}-\d{2} \d{2}:\d{2}(?::\d{2})?)\s*([+-]\d{2}:?\d{2}|Z)\s*$""")
            .find(normalizedValue)
            ?.let { match ->
                val datePart = match.groupValues[1]
                val offsetPart = match.groupValues[2].let { if (it == "Z") "+0000" else it.replace(":", "") }
                // The same rule as in parseXmltvDateMillis: 19 characters mean seconds are
                // present, 16 mean minutes only.
                val pattern = if (datePart.length >= 19) "yyyy-MM-dd HH:mm:ss Z" else "yyyy-MM-dd HH:mm Z"
                val parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                        .parse("$datePart $offsetPart")
                        ?.time
                }.getOrNull()
                if (parsed != null && parsed > 0L) return parsed
            }

        // Last resort: the whole text and its first 19 characters, each kept only when at least 16
        // characters long, are parsed without an offset.
        val isoLocal = normalizedValue.take(19)
        val fallbackCandidates = listOf(normalizedValue, isoLocal)
            .map { it.trim() }
            .filter { it.length >= 16 }
            .distinct()

        // UTC is tried before the device zone, and the seconds pattern before the minutes one, so
        // any value the UTC formats accept is read as UTC. SimpleDateFormat.parse(String) reads a
        // leading match, so text after the time does not stop a match.
        val candidateZones = listOf(TimeZone.getTimeZone("UTC"), TimeZone.getDefault())
        val candidateFormats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
        for (zone in candidateZones) {
            for (pattern in candidateFormats) {
                val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = zone
                }
                for (candidate in fallbackCandidates) {
                    val parsed = runCatching { formatter.parse(candidate)?.time }.getOrNull()
                    // Unlike the earlier steps, a result here is returned even when it is 0 or
                    // negative; callers such as parseEpgProgrammes then drop it through their
                    // start-after-zero check.
                    if (parsed != null) return parsed
                }
            }
        }

        Log.w("AuroraEPG", "Failed to parse datetime: '$raw'")
        return 0L
    }
}
