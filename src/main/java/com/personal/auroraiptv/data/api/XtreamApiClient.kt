package com.personal.auroraiptv.data.api

import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSession
import okhttp3.OkHttpClient

/**
 * The 90 second read timeout leaves room for large XMLTV downloads; the connect timeout stays
 * short.
 */
private fun buildHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
}

private fun allowAllHostnames(hostname: String, session: SSLSession): Boolean = true
