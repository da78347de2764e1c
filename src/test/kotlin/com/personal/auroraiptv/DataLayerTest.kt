/*
 * Exercises XtreamApiClient against XtreamStubServer, along with IptvRepository and LocalStore on
 * the Robolectric application and the pure list helpers from the settings package, all without any
 * screen. Each test gets its own server, started in start and stopped in stop. The helper tests
 * never touch the server.
 */
package com.personal.auroraiptv

import android.app.Application
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.personal.auroraiptv.data.api.XtreamApiClient
import com.personal.auroraiptv.data.local.LocalStore
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.data.repository.IptvRepository
import com.personal.auroraiptv.ui.screens.settings.buildTrackSelectionParameters
import com.personal.auroraiptv.ui.screens.settings.capChannels
import com.personal.auroraiptv.ui.screens.settings.filterAdultCategories
import com.personal.auroraiptv.ui.screens.settings.resolveStreamUrl
import com.personal.auroraiptv.ui.screens.settings.sortChannels
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.XtreamStubServer

/** The client, repository, store and list rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var server: XtreamStubServer
    private lateinit var credentials: Credentials
    private val client = XtreamApiClient()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        server = XtreamStubServer.start(0)
        // The server URL has a trailing slash, yet the stream URL asserted below has a single
        // slash before live, so the client joins the path without doubling the slash.
        credentials = Credentials(server.url() + "/", XtreamStubServer.USERNAME, XtreamStubServer.PASSWORD)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun clientReadsTheServersCatalogue() = runBlocking {
        assertTrue(client.validate(credentials))
        // A wrong password makes validate return false rather than throw.
        assertFalse(client.validate(credentials.copy(password = "wrong")))
        assertTrue(client.getAccountInfo(credentials).expiresAt!! > System.currentTimeMillis())

        val categories = client.getLiveCategories(credentials)
        val channels = client.getLiveStreams(credentials, categories)
        // The categories are fetched first and passed in so each channel gets its category name.
        // Channel 101 is expected in News with an EPG id, while Weather Now has none.
        val news = channels.first { it.id == "101" }
        assertEquals("News", news.categoryName)
        assertEquals("aurora.news", news.epgChannelId)
        assertEquals("${server.url()}/live/demo/demo123/101.ts", news.streamUrl)
        assertNull(channels.first { it.name == "Weather Now" }.epgChannelId)

        val movie = client.getVodInfo(credentials, "201")!!
        assertEquals(105, movie.durationMins)
        assertEquals("15", movie.ageRating)
        // An unknown VOD id gives null, not an exception.
        assertNull(client.getVodInfo(credentials, "999"))

        val episodes = client.getSeriesEpisodes(credentials, "301")
        // Episodes come back flattened across seasons and ordered by season, then by episode: 1x1
        // to 1x3, then 2x1 and 2x2.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), episodes.map { it.seasonNumber to it.episodeNumber })

        val shortEpg = client.getShortEpg(credentials, "105")
        assertTrue(shortEpg.zipWithNext().all { (a, b) -> a.startAt <= b.startAt })
        // The accented text must arrive intact in either the title or the description.
        assertTrue(shortEpg.any { it.title.contains("Café Noir") || it.description.orEmpty().contains("Café Noir") })
    }

    @Test
    fun xmltvKeepsRequestedChannelsOverlappingTheWindow() {
        val xml = """
            <tv>
              <programme start="20260101100000 +0000" stop="20260101110000 +0000" channel=" News.UK "><title>Early</title></programme>
              <programme start="20260101090000 +0000" stop="20260101100000 +0000" channel="news.uk"><title>Overlaps start</title><desc>d</desc></programme>
              <programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="news.uk"><title>At the end</title></programme>
              <programme start="20260101103000 +0000" stop="20260101113000 +0000" channel="other"><title>Other</title></programme>
              <programme start="bad" stop="20260101113000 +0000" channel="news.uk"><title>Bad date</title></programme>
            </tv>
        """.trimIndent()
        // The window runs from 09:30 to 12:00 UTC, with the end excluded. Among the news rows, the
        // 09:00 to 10:00 one overlaps the start and stays, the one starting exactly at 12:00 is
        // dropped, and the one with an unparseable start is skipped without failing the parse. The
        // other channel was never requested.
        val windowStart = 1767261600000L - 30 * 60_000L // 09:30 UTC
        val windowEnd = 1767268800000L // 12:00 UTC, exclusive
        val result = client.parseXmltvEpg(xml.byteInputStream(), setOf("news.uk"), windowStart, windowEnd)
        // The padded, mixed-case " News.UK " still matches the requested "news.uk", but results
        // are keyed by the channel attribute as written. So its 10:00 programme lands under its
        // own key and not under "news.uk".
        assertEquals(setOf(" News.UK ", "news.uk"), result.keys)
        assertEquals(listOf("Overlaps start"), result.getValue("news.uk").map { it.title })
        assertEquals("d", result.getValue("news.uk").single().description)
    }

    @Test
    fun continueProgressOnlyMovesForwardExceptNearTheEnd() {
        val repository = IptvRepository(client, LocalStore(app))
        repository.addContinueItem(ContinueItem("movie:1", "M", "Movie", null, "u"))
        // Setting 0.3 after 0.5 leaves 0.5, because progress may not go backwards; yet 0.92 after
        // 0.95 is stored, so near the end a lower value is accepted.
        repository.updateContinueItemProgress("movie:1", 0.5f)
        repository.updateContinueItemProgress("movie:1", 0.3f)
        assertEquals(0.5f, repository.continueItems().single().watchedPercentage)
        repository.updateContinueItemProgress("movie:1", 0.95f)
        repository.updateContinueItemProgress("movie:1", 0.92f)
        assertEquals(0.92f, repository.continueItems().single().watchedPercentage)
        // markAsUnwatched removes the item instead of resetting its progress.
        repository.markAsUnwatched("movie:1")
        assertTrue(repository.continueItems().isEmpty())
    }

    @Test
    fun epgCacheIsReadBackOnlyWhileFresh() {
        val store = LocalStore(app)
        val now = System.currentTimeMillis()
        val programme = EpgProgramme("p", "Now", null, now - 60_000, now + 60_000)
        // Keys containing "/" and ":" are stored and read back separately without clashing.
        store.saveEpgProgrammes(mapOf("a/b" to listOf(programme), "a:b" to listOf(programme.copy(title = "Other"))))
        assertEquals("Now", store.getCachedEpgProgrammes(listOf("a/b")).getValue("a/b").single().title)
        assertEquals("Other", store.getCachedEpgProgrammes(listOf("a:b")).getValue("a:b").single().title)
        // Just after saving, a max age of 60 seconds counts as fresh; after a 5 ms sleep, a max
        // age of 1 ms does not.
        assertTrue(store.isEpgCacheFresh(60_000))
        Thread.sleep(5)
        assertFalse(store.isEpgCacheFresh(1))
    }

    @Test
    fun streamFormatAndGuideListRules() {
        // HLS swaps the .ts extension for .m3u8, TS adds .ts when the URL has no extension, and
        // Auto leaves the URL unchanged.
        assertEquals("http://h/live/u/p/1.m3u8", resolveStreamUrl("http://h/live/u/p/1.ts", StreamFormat.HLS))
        assertEquals("http://h/live/u/p/1.ts", resolveStreamUrl("http://h/live/u/p/1", StreamFormat.TS))
        assertEquals("http://h/live/u/p/1.ts", resolveStreamUrl("http://h/live/u/p/1.ts", StreamFormat.Auto))
        // Subtitles "Off": default and forced text tracks are not picked either.
        val ignored = C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED
        // Masking with the two flags compares only them, so other ignored flags may also be set.
        assertEquals(ignored, buildTrackSelectionParameters("", "Off").ignoredTextSelectionFlags and ignored)
        // Each of the three adult-looking names is dropped, including the lower-case xxx, while
        // News stays.
        assertEquals(listOf("News"), filterAdultCategories(listOf("News", "Adult XXX", "18+ Movies", "xxx")))

        // The id and the name are both set to the name, so sorted results can be compared by name.
        fun channel(name: String, favourite: Boolean = false) = LiveChannel(name, name, "c", "C", null, "", favourite)
        val channels = listOf(channel("b"), channel("C", favourite = true), channel("a"))
        // Alphabetical ignores case and puts C after b. FavouritesFirst puts the single favourite
        // first and then the rest alphabetically. ProviderOrder returns the list as given.
        assertEquals(listOf("a", "b", "C"), sortChannels(channels, ChannelSortOrder.Alphabetical).map { it.name })
        assertEquals(listOf("C", "a", "b"), sortChannels(channels, ChannelSortOrder.FavouritesFirst).map { it.name })
        assertEquals(channels, sortChannels(channels, ChannelSortOrder.ProviderOrder))
        // C50 cuts 60 channels down to 50, while All keeps all 60.
        assertEquals(50, capChannels(List(60) { channel("$it") }, MaxChannels.C50).size)
        assertEquals(60, capChannels(List(60) { channel("$it") }, MaxChannels.All).size)
    }
}
