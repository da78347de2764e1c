package com.personal.auroraiptv.data.update

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** One release as the update manifest describes it; apkUrl is what the download fetches. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String? = null
)

sealed interface UpdateCheckResult {
    data class Available(val update: AppUpdateInfo) : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
}

/**
 * Reads the JSON manifest at [manifestUrl] ({"versionCode", "versionName", "apkUrl",
 * "releaseNotes"}). A failed request or a manifest without those fields throws, and the caller
 * reports it.
 */
class AppUpdateRepository(
    private val manifestUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    suspend fun checkForUpdate(currentVersionCode: Int): UpdateCheckResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(manifestUrl).build()
        val body = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update server returned HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
        val manifest = JSONObject(body)
        val update = AppUpdateInfo(
            versionCode = manifest.getInt("versionCode"),
            versionName = manifest.getString("versionName"),
            apkUrl = manifest.getString("apkUrl"),
            releaseNotes = manifest.optString("releaseNotes").takeIf { it.isNotBlank() }
        )
        // Only a strictly newer version code counts as an update.
        if (update.versionCode > currentVersionCode) UpdateCheckResult.Available(update) else UpdateCheckResult.UpToDate
    }
}
