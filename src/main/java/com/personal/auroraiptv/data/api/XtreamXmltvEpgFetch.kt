/*
 * Downloads the provider's full XMLTV guide from xmltv.php with the account's username and
 * password and streams it into XtreamApiClient.parseXmltvEpg, which keeps only the requested
 * channels within the time window. It reuses the client's OkHttpClient and makes a blocking call,
 * so XtreamApiClient.getXmltvEpg runs it on the IO dispatcher.
 */
package com.personal.auroraiptv.data.api

import android.util.Log
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.models.EpgProgramme
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

internal class XtreamXmltvEpgFetch(
    private val channelIds: Set<String>,
    private val credentials: Credentials,
    private val client: XtreamApiClient,
    private val windowStart: Long,
    private val windowEnd: Long
) {
    suspend fun fetch(): Map<String, List<EpgProgramme>> {
        // An empty id set can match nothing, so no request is made.
        if (channelIds.isEmpty()) return emptyMap()

        val baseUrl = "${credentials.normalizedServerUrl}/xmltv.php"
            .toHttpUrlOrNull()
            ?: throw IOException("Server URL is not valid")
        val url = baseUrl.newBuilder()
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "AuroraIPTV/0.1")
            .build()

        // A non-2xx status or a missing body throws IOException, which reaches the caller of
        // getXmltvEpg.
        client.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("XMLTV endpoint returned HTTP ${response.code}")
            }

            val body = response.body ?: throw IOException("XMLTV endpoint returned an empty body")
            Log.d(
                "AuroraEPG",
                "XMLTV response ${response.code}; filtering ${channelIds.size} ids in window $windowStart..$windowEnd"
            )
            // The body is parsed as a stream while the response is still open, and use closes it
            // only after parsing returns.
            return client.parseXmltvEpg(
                body.byteStream(),
                channelIds,
                windowStart,
                windowEnd
            )
        }
    }
}
