/*
 * Drives the landing screen and the in-app update path against the local server. One test starts
 * with saved credentials, waits for the account status and catalogue counts, then opens Movies, TV
 * and TV Guide in turn, going back after each. The other two tests call AppUpdateRepository and
 * AppUpdateInstaller directly inside runBlocking. Whether an update is reported depends on the
 * versionCode in the manifest served at /update/latest.json.
 */
package com.personal.auroraiptv

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.personal.auroraiptv.data.update.AppUpdateInstaller
import com.personal.auroraiptv.data.update.AppUpdateRepository
import com.personal.auroraiptv.data.update.UpdateCheckResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Landing (job 3) and the update check (job 4). */
class LandingTest : AppTestBase() {
    @Test
    fun landingShowsTheAccountAndItsTilesOpenEachSection() {
        saveCredentials()
        launch()
        for (text in listOf("Status: Active", "7 channels", "4 movies", "2 series")) waitForText(text)
        click("Movies")
        waitForText("Night Train Heist")
        pressBack()
        click("TV")
        waitForText("Wild Planet Diaries")
        pressBack()
        click("TV Guide")
        waitForText("City News 24")
    }

    @Test
    fun updateCheckReadsTheManifest() = runBlocking {
        val repository = AppUpdateRepository("${server.url()}/update/latest.json")
        // The served manifest has versionCode 3. An installed version 2 therefore gets Available,
        // and below, an installed version 3 gets UpToDate because the codes are equal.
        val result = repository.checkForUpdate(2)
        assertEquals("0.1.2", (result as UpdateCheckResult.Available).update.versionName)
        assertEquals(UpdateCheckResult.UpToDate, repository.checkForUpdate(3))
        // The server answers an unknown path with 404. The assertion requires checkForUpdate to
        // throw in that case rather than return a result.
        assertTrue(runCatching { AppUpdateRepository("${server.url()}/update/missing.json").checkForUpdate(2) }.isFailure)
    }

    @Test
    fun downloadIsEnqueuedAndTheFinishedFileOpensTheInstaller() = runBlocking {
        val update = (AppUpdateRepository("${server.url()}/update/latest.json").checkForUpdate(2) as UpdateCheckResult.Available).update
        val installer = AppUpdateInstaller(app)
        // Package installs start disallowed under Robolectric, so canInstallPackages must report
        // false first and then follow the shadow's flag.
        assertTrue(!installer.canInstallPackages())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(installer.canInstallPackages())

        val id = installer.download(update)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(update.apkUrl, shadowOf(downloads.getRequest(id)).uri.toString())
        // The shadow download is marked successful before openDownloadedUpdate is called, as the
        // system would mark it when the download completed.
        shadowOf(downloads.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        installer.openDownloadedUpdate(id)
        // Running the main looper lets any work posted by openDownloadedUpdate start its activity
        // before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/vnd.android.package-archive", opened.type)
    }
}
