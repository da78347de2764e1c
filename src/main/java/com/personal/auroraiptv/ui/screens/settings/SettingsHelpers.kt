/*
 * Pure helpers that turn settings choices into player and list behaviour: rewriting a stream URL's
 * extension, building Media3 track preferences, formatting EPG times, ordering, filtering and
 * capping channel lists, and bounding the EPG fetch window. None of them holds state, so they can
 * be called in any order.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.media3.common.C
import com.personal.auroraiptv.data.models.ChannelSortOrder
import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.data.models.StreamFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun resolveStreamUrl(baseUrl: String, format: StreamFormat): String = when (format) {
    StreamFormat.Auto -> baseUrl
    StreamFormat.TS -> {
        val dot = baseUrl.lastIndexOf('.')
        if (dot > baseUrl.lastIndexOf('/')) baseUrl.substring(0, dot) + ".ts"
        else "$baseUrl.ts"
    }
    StreamFormat.HLS -> {
        val dot = baseUrl.lastIndexOf('.')
        if (dot > baseUrl.lastIndexOf('/')) baseUrl.substring(0, dot) + ".m3u8"
        else "$baseUrl.m3u8"
    }
}

fun buildTrackSelectionParameters(
    audioLang: String,
    subtitleLang: String
): androidx.media3.common.TrackSelectionParameters {
    val builder = androidx.media3.common.TrackSelectionParameters.Builder()
    // An empty audio language sets no preference, leaving Media3's default audio choice.
    if (audioLang.isNotEmpty()) builder.setPreferredAudioLanguage(audioLang)
    // Only the exact string "Off" skips setting a preferred text language; it also ignores the
    // default and forced flags, so no subtitle track is picked on its own.
    if (subtitleLang == "Off") builder.setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
    else builder.setPreferredTextLanguage(subtitleLang)
    return builder.build()
}

fun formatEpgTime(timestampMs: Long, format: EpgTimeFormat): String {
    val date = Date(timestampMs)
    val pattern = when (format) {
        EpgTimeFormat.H24 -> "HH:mm"
        EpgTimeFormat.H12 -> "h:mm a"
        EpgTimeFormat.System -> null
    }
    return if (pattern != null)
        // Locale.US keeps the AM/PM marker fixed whatever the device language, while System uses
        // the device locale's short time style.
        SimpleDateFormat(pattern, Locale.US).format(date)
    else
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(date)
}

fun sortChannels(channels: List<LiveChannel>, order: ChannelSortOrder): List<LiveChannel> = when (order) {
    ChannelSortOrder.ProviderOrder ->
        channels

    ChannelSortOrder.Alphabetical ->
        channels.sortedBy { it.name.lowercase() }

    ChannelSortOrder.FavouritesFirst ->
        channels.sortedWith(compareByDescending<LiveChannel> { it.isFavourite }.thenBy { it.name.lowercase() })
}

fun filterAdultCategories(categories: List<String>): List<String> =
    categories.filter { cat ->
        listOf("adult", "xxx", "18+").none { cat.lowercase().contains(it) }
    }

fun capChannels(channels: List<LiveChannel>, max: MaxChannels): List<LiveChannel> =
    max.limit?.let { channels.take(it) } ?: channels

fun epgFetchWindowStart(referenceMs: Long, pastDays: Int): Long =
    referenceMs - pastDays * 86_400_000L

fun epgFetchWindowEnd(referenceMs: Long, futureDays: Int): Long =
    referenceMs + futureDays * 86_400_000L
