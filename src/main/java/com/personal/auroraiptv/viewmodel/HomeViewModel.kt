package com.personal.auroraiptv.viewmodel

import com.personal.auroraiptv.data.models.HomeSection
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.SeriesItem
import com.personal.auroraiptv.data.models.VodItem
import java.util.Calendar

// Start of the current half-hour slot.
private fun currentGuideWindowStart(): Long {
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val minute = calendar.get(Calendar.MINUTE)
    // Snaps the minute down to 0 or 30, e.g. 14:47:12 becomes 14:30:00; seconds and milliseconds
    // were cleared first so the result lands exactly on the slot.
    calendar.set(Calendar.MINUTE, if (minute >= 30) 30 else 0)
    return calendar.timeInMillis
}

/**
 * Filters by category first, then by a case-insensitive substring of the trimmed query; "All" or a
 * blank query skips that step, so both empty returns the input list unchanged.
 */
private fun <T> filterItems(
    selectedCategory: String,
    searchQuery: String,
    items: List<T>,
    categoryOf: (T) -> String,
    nameOf: (T) -> String
): List<T> {
    val byCategory = if (selectedCategory == "All") {
        items
    } else {
        items.filter { categoryOf(it) == selectedCategory }
    }
    val query = searchQuery.trim()
    if (query.isBlank()) return byCategory
    return byCategory.filter { nameOf(it).contains(query, ignoreCase = true) }
}

/**
 * Keeps first-seen order of category names and drops blank ones, so uncategorised items never form
 * their own category.
 */
private fun categoryOrderFromChannels(channels: List<LiveChannel>): List<String> =
    channels.map { it.categoryName }.distinct().filter { it.isNotBlank() }

private fun categoryOrderFromVod(items: List<VodItem>): List<String> =
    items.map { it.categoryName }.distinct().filter { it.isNotBlank() }

private fun categoryOrderFromSeries(items: List<SeriesItem>): List<String> =
    items.map { it.categoryName }.distinct().filter { it.isNotBlank() }

private fun placeholderChannels(): List<LiveChannel> = listOf(
    LiveChannel("demo-1", "Aurora News", "news", "News", null, ""),
    LiveChannel("demo-2", "Stadium One", "sports", "Sports", null, ""),
    LiveChannel("demo-3", "Cinema Noir", "movies", "Movies", null, ""),
    LiveChannel("demo-4", "Global Live", "news", "News", null, ""),
    LiveChannel("demo-5", "Pulse Music", "music", "Music", null, ""),
    LiveChannel("demo-6", "Documentary HD", "docs", "Documentary", null, "")
)

/**
 * Demo sections all built from the same six placeholder channels, sliced differently per row.
 */
private fun placeholderSections(): List<HomeSection> {
    val channels = placeholderChannels()
    return listOf(
        HomeSection("Live TV", channels.take(5)),
        HomeSection("Favourites", channels.drop(2).take(4)),
        HomeSection("Recently Watched", channels.drop(1).take(4)),
        HomeSection("Categories", channels)
    )
}

/**
 * Guide data kept from 24 hours back to 72 hours ahead.
 */
private const val EPG_XMLTV_WINDOW_PAST_MILLIS = 24 * 60 * 60 * 1000L

private const val EPG_XMLTV_WINDOW_FUTURE_MILLIS = 72 * 60 * 60 * 1000L

private const val EPG_CACHE_REFRESH_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L

private const val MIN_EPG_CACHE_COVERAGE = 0.2f

/**
 * The guide shows 90 minutes, i.e. three half-hour slots from the current slot start.
 */
private const val GUIDE_WINDOW_MILLIS = 90 * 60 * 1000L
