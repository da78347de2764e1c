/*
 * A resumable item with a title, subtitle, optional poster and stream URL, whose watched
 * percentage defaults to 0.
 */
package com.personal.auroraiptv.data.models

data class ContinueItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String?,
    val streamUrl: String,
    val watchedPercentage: Float = 0f
)
