/*
 * Holds one episode: id, title, season and episode numbers, stream URL, optional poster and plot.
 */
package com.personal.auroraiptv.data.models

data class SeriesEpisode(
    val id: String,
    val title: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val streamUrl: String,
    val posterUrl: String?,
    val plot: String?
)
