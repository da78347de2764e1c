/*
 * Covers startup with and without saved credentials, and the sign-in form's error messages. The
 * accepted account is the server's fixed USERNAME and PASSWORD, which are compared with what the
 * repository saved.
 */
package com.personal.auroraiptv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.StartScreen
import com.personal.auroraiptv.data.repository.RepositoryProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.XtreamStubServer

/** Start (job 1) and sign in (job 2), through MainActivity and the server stand-in. */
class SignInTest : AppTestBase() {
    @Test
    fun savedCredentialsOpenTheSavedStartScreen() {
        saveCredentials()
        RepositoryProvider.getSettings(app).setDefaultStartScreen(StartScreen.Movies)
        launch()
        waitForText("Night Train Heist")
        // Connect is the sign-in button, so its absence shows that sign-in was skipped.
        assertFalse(screenTexts().contains("Connect"))
    }

    @Test
    fun signingInSavesTheAccountAndOpensTheStartScreen() {
        launch()
        waitForText("Sign in")
        signIn()
        waitForText("7 channels")
        waitForText("Status: Active")
        assertEquals(
            Credentials(server.url(), XtreamStubServer.USERNAME, XtreamStubServer.PASSWORD),
            repository.savedCredentials()
        )
    }

    @Test
    fun rejectedPasswordAndBlankServerShowTheirMessages() {
        launch()
        waitForText("Sign in")
        compose.onNodeWithText("Connect").performClick()
        waitForText("Enter your server URL")
        signIn(password = "wrong")
        waitForText("These IPTV credentials were not accepted")
        // The server answers a wrong password with auth 0. After that rejection, nothing may be
        // saved.
        assertNull(repository.savedCredentials())
    }
}
