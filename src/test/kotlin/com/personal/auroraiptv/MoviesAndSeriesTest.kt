/*
 * Exercises the movie and series screens through the UI. It covers movie detail and Play,
 * switching seasons, and the watched mark on episodes. The mark is toggled by a long press or a
 * held select key, and set by playing an episode to its end. Results are checked on screen, by
 * counting nodes described as Watched. They are also checked in repository.continueItems(), whose
 * entries carry ids such as movie:201 and episode:402.
 */
package com.personal.auroraiptv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
import org.junit.Test

/** Movies (job 7) and TV series (job 8), through MainActivity and the server stand-in. */
class MoviesAndSeriesTest : AppTestBase() {
    private val firstEpisode = "E1 · Coastline S01E01 - Low Tide"

    /**
     * Counts every node on screen described as Watched, so the result covers all visible episode
     * marks, not one row.
     */
    private fun watchedMarks() = compose.onAllNodes(hasContentDescription("Watched")).fetchSemanticsNodes().size

    @Test
    fun movieDetailShowsItsInfoAndPlayAddsItToContinueWatching() {
        saveCredentials()
        launch()
        click("Movies")
        for (title in listOf("Harbour Lights", "Paper Moons", "Northern Run")) waitForText(title)
        click("Night Train Heist")
        for (text in listOf("Director: Lena Hart", "1h 45m", "★ 7.4")) waitForText(text)
        click("Play")
        waitForText("Tracks")
        val item = repository.continueItems().single()
        // Playing must record exactly one continue-watching entry, whose id joins the kind and the
        // stream id.
        assertEquals("movie:201" to "Night Train Heist", item.id to item.title)
    }

    @Test
    fun seriesEpisodesToggleWatchedAndAPlayedEpisodeShowsAsWatched() {
        saveCredentials()
        launch()
        click("TV")
        click("Coastline")
        waitForText(firstEpisode)
        click("Season 2")
        waitForText("E2 · Coastline S02E02 - Lighthouse")
        click("Season 1")

        waitForText(firstEpisode)
        // Each long press flips the mark, so two presses take the count from 0 to 1 and back to 0.
        compose.onAllNodes(hasText(firstEpisode))[0].performTouchInput { longClick() }
        compose.waitUntil { idleMainLooper(); watchedMarks() == 1 }
        compose.onAllNodes(hasText(firstEpisode))[0].performTouchInput { longClick() }
        compose.waitUntil { idleMainLooper(); watchedMarks() == 0 }

        click("E2 · Coastline S01E02 - The Pier")
        // The long timeout leaves room for the whole stream to play out before the end message
        // appears.
        waitForText("Stream ended", timeoutMillis = 30_000)
        pressBack()
        waitForText(firstEpisode)
        compose.waitUntil { idleMainLooper(); watchedMarks() == 1 }
        // Finishing an episode must store a watched fraction of exactly 1f. Back on the list,
        // exactly one mark must show.
        assertEquals(1f, repository.continueItems().single { it.id == "episode:402" }.watchedPercentage)
    }

    @Test
    fun holdingSelectOnAnEpisodeTogglesWatchedAndAStrayReleaseDoesNothing() {
        saveCredentials()
        launch()
        click("TV")
        click("Coastline")
        waitForText(firstEpisode)
        val row = compose.onAllNodes(hasText(firstEpisode))[0]
        // key events go to the focused row
        fun select(action: Int, repeat: Int = 0) =
            row.performKeyPress(KeyEvent(AndroidKeyEvent(0, 0, action, AndroidKeyEvent.KEYCODE_DPAD_CENTER, repeat)))

        // pressed on the second row, released after focus came to the first
        compose.onAllNodes(hasText("E2 · Coastline S01E02 - The Pier"))[0].requestFocus()
        // The down lands while the second row has focus and the up lands after focus moves. A
        // toggle needs both on the same row, so no mark may appear.
        select(AndroidKeyEvent.ACTION_DOWN)
        row.requestFocus()
        select(AndroidKeyEvent.ACTION_UP)
        // Several looper passes give any pending toggle the chance to land before asserting that
        // none did.
        repeat(5) { idleMainLooper() }
        assertEquals(0, watchedMarks())

        // held past 800 ms, with the key's auto-repeated downs
        select(AndroidKeyEvent.ACTION_DOWN)
        Thread.sleep(900)
        // An auto-repeated down (repeat 1) arrives before the release. The single expected mark
        // shows it neither restarts the hold nor toggles twice.
        select(AndroidKeyEvent.ACTION_DOWN, repeat = 1)
        select(AndroidKeyEvent.ACTION_UP)
        compose.waitUntil { idleMainLooper(); watchedMarks() == 1 }
        waitForText(firstEpisode)
    }
}
