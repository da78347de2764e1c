package com.personal.auroraiptv

import org.junit.Test
import stubs.XtreamStubServer

/**
 * The README's start command: `mvn test -Dtest=AppStart [-Dstart.user=demo -Dstart.pass=demo123]`.
 * Launches MainActivity under Robolectric with the IPTV server stand-in running on this machine
 * and prints what the screen shows; given credentials, it signs in through the form first.
 */
class AppStart : AppTestBase() {
    @Test
    fun start() {
        launch()
        waitForText("Sign in")
        println("\n== Aurora IPTV (server stand-in at ${server.url()}) ==\n" + screenTexts().joinToString("\n"))
        val user = System.getProperty("start.user") ?: return
        val pass = System.getProperty("start.pass") ?: XtreamStubServer.PASSWORD
        signIn(username = user, password = pass)
        compose.waitUntil(15_000) { !screenTexts().contains("Sign in") || screenTexts().any { it.contains("not accepted") } }
        Thread.sleep(1500)
        compose.waitForIdle()
        println("\n== After signing in as $user ==\n" + screenTexts().joinToString("\n"))
    }
}
