/*
 * Holds one playable entry as an immutable value, with required identity, category and stream
 * fields plus optional metadata that is null when omitted.
 */
package com.personal.auroraiptv.data.models

/**
 * As a data class, equals and copy cover every constructor field, so two items sharing an id but
 * differing in metadata compare unequal.
 */
data class VodItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val posterUrl: String?,
    val streamUrl: String,
    val rating: String?,
    val releaseYear: String?,
    // Optional metadata, null when not available
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val durationMins: Int? = null,
    val ageRating: String? = null,
    val backdropUrl: String? = null,
    val tmdbRating: String? = null
)
