/*
 * Drives the TV Guide through MainActivity against XtreamStubServer. It covers search and category
 * filtering, programme titles lining up with their channel rows, reuse of a fresh guide cache,
 * selecting into the mini-player and then the full player with back navigation, favourites, and
 * hiding adult categories. Each test starts signed in through openGuide and waits for the first
 * channel before acting.
 */
package com.personal.auroraiptv

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.personal.auroraiptv.data.repository.RepositoryProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

/** The TV Guide (job 5) and live playback (job 6), through MainActivity and the server stand-in. */
class GuideTest : AppTestBase() {
    /**
     * Every live channel name the server lists; shownChannels keeps only screen texts from this
     * list, so other labels never affect the comparison.
     */
    private val liveNames = listOf("Aurora News", "City News 24", "Stadium Sports", "Kids Cartoons", "Cinema Classics", "Late Night Adult", "Weather Now")

    private fun openGuide() {
        saveCredentials()
        launch()
        click("TV Guide")
        waitForText("Aurora News")
    }

    private fun shownChannels() = screenTexts().filter { it in liveNames }.toSet()

    /**
     * Gives the vertical centre of the first node with this text, which tells which channel row a
     * programme title sits on.
     */
    private fun centreY(text: String) = compose.onAllNodes(hasText(text))[0].fetchSemanticsNode().boundsInRoot.center.y

    private fun miniPlayerShown() = compose.onAllNodes(hasContentDescription("Close mini-player")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun searchAndCategoriesNarrowTheChannels() {
        openGuide()
        waitForText("Live TV")
        compose.onNodeWithText("Search channels").performTextInput("news")
        compose.waitUntil { idleMainLooper(); shownChannels() == setOf("Aurora News", "City News 24") }
        // The search is cleared before a category is picked so the two filters do not combine,
        // leaving only Stadium Sports.
        compose.onNodeWithText("Search channels").performTextReplacement("")
        click("Sports")
        compose.waitUntil { idleMainLooper(); shownChannels() == setOf("Stadium Sports") }
    }

    @Test
    fun programmesFromTheGuideShowOnTheirChannelsRows() {
        openGuide()
        val newsTitles = listOf("Aurora Morning Briefing", "World Desk", "Aurora News Hour")
        val sportsTitles = listOf("Match Day Live", "Sports Roundup", "Classic Games")
        compose.waitUntil(20_000) { idleMainLooper(); screenTexts().any { it in newsTitles } && screenTexts().any { it in sportsTitles } }
        val news = centreY("Aurora News")
        val sports = centreY("Stadium Sports")
        for (title in screenTexts().filter { it in newsTitles + sportsTitles }.distinct()) {
            val y = centreY(title)
            // A title counts as being on the news row when it is vertically nearer to Aurora News
            // than to Stadium Sports; the title itself is the failure message.
            assertEquals(title, title in newsTitles, abs(y - news) < abs(y - sports))
        }
        click("Refresh guide")
        waitForText("EPG updated (6 channels)")
    }

    @Test
    fun aFreshGuideCacheIsUsedWithoutDownloadingAgain() {
        openGuide()
        compose.waitUntil(20_000) { idleMainLooper(); "World Desk" in screenTexts() || "Aurora News Hour" in screenTexts() || "Aurora Morning Briefing" in screenTexts() }
        waitForText("EPG updated (6 channels)")
        launch()
        click("TV Guide")
        compose.waitUntil(20_000) { idleMainLooper(); "World Desk" in screenTexts() || "Aurora News Hour" in screenTexts() || "Aurora Morning Briefing" in screenTexts() }
        // On relaunch the guide is cached and still fresh, so the server sees only the first
        // /xmltv.php download.
        assertEquals(1, server.requests().count { it.startsWith("/xmltv.php") })
    }

    @Test
    fun firstSelectPlaysInTheMiniPlayerSecondOpensThePlayerAndBackReturns() {
        openGuide()
        click("Aurora News")
        // The first select plays in place: the close button appears and the server receives the
        // request for channel 101's stream.
        compose.waitUntil { idleMainLooper(); miniPlayerShown() && server.requests().contains("/live/demo/demo123/101.ts") }
        click("Aurora News")
        waitForText("Tracks")
        // Back from the full player returns to the guide with the mini-player still open, and a
        // second back closes the mini-player while staying on the guide.
        pressBack()
        waitForText("Refresh guide")
        assertTrue(miniPlayerShown())
        pressBack()
        compose.waitUntil { idleMainLooper(); !miniPlayerShown() }
        waitForText("Refresh guide")
        // Selecting the channel twice still records it only once.
        assertEquals(listOf("101"), repository.localStore.getRecentlyWatchedIds())
    }

    @Test
    fun aSelectedChannelBecomesAFavourite() {
        openGuide()
        click("City News 24")
        click("Favourite")
        waitForText("Favourites")
        // City News 24 has the id 102.
        assertEquals(setOf("102"), repository.localStore.getFavouriteIds())
    }

    @Test
    fun hidingAdultCategoriesRemovesThemFromTheGuide() {
        // Set before launch so the guide is built with the setting already on.
        RepositoryProvider.getSettings(app).hideAdultCategories = true
        openGuide()
        waitForText("Sports")
        assertFalse(screenTexts().any { it == "Late Night Adult" || it == "Adult XXX" })
    }
}
