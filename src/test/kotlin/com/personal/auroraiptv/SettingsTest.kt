/*
 * Walks the settings sections through the UI. It checks both the stored values from
 * RepositoryProvider.getSettings and what the app shows after a fresh launch. The PIN test tries a
 * mismatch, a non-digit PIN and then a valid one, and afterwards passes the PIN gate on reopening
 * Settings. The last test seeds a favourite and a continue-watching item so that clearing data has
 * something to remove, and exports diagnostics to the shared Downloads folder.
 */
package com.personal.auroraiptv

import android.os.Environment
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.ContinueItem
import com.personal.auroraiptv.data.repository.RepositoryProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings (job 11): each change persists and takes effect; PIN rules; clear data; diagnostics. */
class SettingsTest : AppTestBase() {
    /**
     * Declared with a getter, so every use calls getSettings again rather than keeping one object
     * from construction.
     */
    private val settings get() = RepositoryProvider.getSettings(app)
    /**
     * Channel names from the sample catalogue in alphabetical order. The TV Guide's visible names
     * must match a leading part of this list.
     */
    private val channelOrder = listOf("Aurora News", "Cinema Classics", "City News 24", "Kids Cartoons", "Late Night Adult", "Stadium Sports", "Weather Now")

    private fun openSettings(section: String) {
        click("Settings")
        click(section)
    }

    @Test
    fun changedSettingsPersistAndTakeEffect() {
        saveCredentials()
        launch()
        openSettings("Appearance")
        compose.onNodeWithContentDescription("Teal").performClick()
        click("Content")
        click("Channel sort order")
        click("Alphabetical")
        click("EPG")
        // Eight presses with 7 expected relies on the value reaching its upper end and staying
        // there.
        repeat(8) { compose.onNodeWithContentDescription("Increase EPG future days").performClick() }
        assertEquals(7, settings.epgFutureDays)
        assertEquals(AccentColor.Teal, settings.accentColor)
        assertEquals(ChannelSortOrder.Alphabetical, settings.channelSortOrder)

        launch()
        click("TV Guide")
        waitForText("Cinema Classics")
        // Only names on screen are compared, in screen order, since the guide may not show all
        // seven; at least three must appear.
        val shown = screenTexts().filter { it in channelOrder }.distinct()
        assertEquals(channelOrder.take(shown.size), shown)
        assertTrue(shown.size >= 3)
        pressBack()
        openSettings("Content")
        waitForText("Alphabetical")
    }

    @Test
    fun parentalPinRulesAndGate() {
        saveCredentials()
        launch()
        openSettings("Parental controls")
        // switching protection on without a PIN asks for one first
        click("Parental PIN")
        waitForText("Set a 4-digit PIN first")
        fun enter(first: String, second: String) {
            compose.onNodeWithText("Enter new PIN").performTextInput(first)
            compose.onNodeWithText("Confirm new PIN").performTextInput(second)
            compose.onNodeWithText("Save").performClick()
        }
        // Cancel and then Set PIN reopen the dialog before each new attempt, since
        // performTextInput appends to whatever a field already holds.
        enter("1234", "4321")
        waitForText("PINs do not match")
        click("Cancel")
        click("Set PIN")
        enter("12a4", "12a4")
        waitForText("PIN must be exactly 4 digits")
        click("Cancel")
        click("Set PIN")
        enter("2468", "2468")
        waitForText("PIN saved")
        assertEquals("2468", settings.getParentalPin())
        assertTrue(settings.parentalPinEnabled)

        launch()
        click("Settings")
        waitForText("Enter PIN")
        compose.onNodeWithText("Enter 4-digit PIN").performTextInput("1111")
        click("OK")
        waitForText("Incorrect PIN")
        // performTextReplacement overwrites the wrong PIN; performTextInput would append to it
        // instead.
        compose.onNodeWithText("Enter 4-digit PIN").performTextReplacement("2468")
        click("OK")
        click("Parental controls")
        click("Parental PIN")
        // Switching protection off must clear the stored PIN. The wait covers that happening after
        // the click returns.
        compose.waitUntil { settings.getParentalPin() == null }
        assertTrue(!settings.parentalPinEnabled)
    }

    @Test
    fun clearDataEmptiesTheStoreAndExportWritesDiagnostics() {
        saveCredentials()
        repository.toggleFavourite("101")
        repository.addContinueItem(ContinueItem("movie:201", "Night Train Heist", "Movie", null, "u"))
        launch()
        waitForText("7 channels")
        openSettings("About")
        // Created before the export so there is a Downloads folder to write into under
        // Robolectric.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        click("Export diagnostics")
        waitForText("Diagnostics exported to Downloads")
        // single fails if no file, or more than one file, carries the diagnostics prefix.
        assertTrue(downloads.listFiles()!!.single { it.name.startsWith("aurora_diagnostics_") }.readText().contains("Aurora IPTV Diagnostics"))

        click("Account")
        // The button may sit outside the visible area, so it is scrolled into view before the
        // click.
        compose.onNode(hasText("Clear all data")).performScrollTo().performClick()
        click("Confirm")
        waitForText("Sign in")
        // Clearing must empty the cached channels and VOD items, the continue-watching list and
        // the favourites, and return the app to Sign in.
        assertTrue(repository.cachedChannels().isEmpty() && repository.cachedVodItems().isEmpty())
        assertTrue(repository.continueItems().isEmpty() && repository.localStore.getFavouriteIds().isEmpty())
    }
}
