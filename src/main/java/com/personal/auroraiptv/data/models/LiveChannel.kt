/*
 * A live channel with its category, optional logo and stream URL; it is not a favourite by default
 * and has a null EPG channel id.
 */
package com.personal.auroraiptv.data.models

data class LiveChannel(
    val id: String,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val logoUrl: String?,
    val streamUrl: String,
    val isFavourite: Boolean = false,
    val epgChannelId: String? = null
)
