/*
 * Describes one series within its category; only the first seven fields must be passed, and the
 * remaining detail fields default to null.
 */
package com.personal.auroraiptv.data.models

data class SeriesItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val posterUrl: String?,
    val rating: String?,
    val releaseYear: String?,
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val ageRating: String? = null,
    val backdropUrl: String? = null
)
