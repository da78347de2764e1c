/*
 * Checks which stream URLs the player requests, by reading the local server's request log. It also
 * checks that movie playback writes progress that shows on the landing screen, and writes it again
 * on replay. The StreamFormat setting is set before launch. Refused extensions make the server
 * answer 404, so the player's fallback order shows in the log.
 */
package com.personal.auroraiptv

import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.data.repository.RepositoryProvider
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player (job 9) for live channels and movies, and movie progress (jobs 7 and 10). */
class PlayerTest : AppTestBase() {
    /**
     * Polls for up to 20 s, running the main looper on each pass, until a logged request begins
     * with the given prefix. Logged requests include their query strings.
     */
    private fun waitForRequest(path: String) = compose.waitUntil(20_000) {
        idleMainLooper()
        server.requests().any { it.startsWith(path) }
    }

    private fun openMovie() {
        saveCredentials()
        launch()
        click("Movies")
        click("Night Train Heist")
        click("Play")
    }

    @Test
    fun channelAsksForTheChosenFormat() {
        RepositoryProvider.getSettings(app).streamFormat = StreamFormat.HLS
        saveCredentials()
        launch()
        click("TV Guide")
        click("Aurora News")
        // Live URLs take the form /live/user/pass/id.ext, so HLS on channel 101 must request the
        // .m3u8 file.
        waitForRequest("/live/demo/demo123/101.m3u8")
    }

    @Test
    fun refusedFormatsFallBackInTurnUntilTheErrorShows() {
        RepositoryProvider.getSettings(app).streamFormat = StreamFormat.TS
        server.refuseExtensions("ts", "mp4", "m3u8")
        openMovie()
        waitForText("Playback error")
        // distinct drops repeats of the same URL and keeps the order of first attempts. The
        // expected order is ts, then mp4, then m3u8.
        val asked = server.requests().filter { it.startsWith("/movie/") }.distinct()
        assertTrue(asked.toString(), asked == listOf("/movie/demo/demo123/201.ts", "/movie/demo/demo123/201.mp4", "/movie/demo/demo123/201.m3u8"))
    }

    @Test
    fun movieProgressReachesContinueWatchingOnLanding() {
        openMovie()
        waitForRequest("/movie/demo/demo123/201.mp4")
        waitForText("Stream ended", timeoutMillis = 30_000)
        // back to the detail screen, the movie grid and Landing
        repeat(5) { if ("Continue watching" !in screenTexts()) pressBack() }
        waitForText("Continue watching")
        val progress = repository.continueItems().single { it.id == "movie:201" }.watchedPercentage
        assertTrue("progress $progress", progress > 0f)
        // the item plays again from Landing, and that playback records its progress too
        repository.addContinueItem(repository.continueItems().single().copy(watchedPercentage = 0f))
        click("Night Train Heist")
        waitForText("Stream ended", timeoutMillis = 30_000)
        pressBack()
        waitForText("Continue watching")
        val replayed = repository.continueItems().single().watchedPercentage
        assertTrue("progress $replayed", replayed > 0f)
    }
}
