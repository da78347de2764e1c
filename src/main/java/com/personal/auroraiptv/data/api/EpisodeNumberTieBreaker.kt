/*
 * Orders episodes by a given comparator first and falls back to episode number only when that
 * comparator reports a tie.
 */
package com.personal.auroraiptv.data.api

import com.personal.auroraiptv.data.models.SeriesEpisode

class EpisodeNumberTieBreaker(
    private val baseComparator: Comparator<SeriesEpisode>
) : Comparator<SeriesEpisode> {
    override fun compare(first: SeriesEpisode, second: SeriesEpisode): Int {
        val baseResult = baseComparator.compare(first, second)
        if (baseResult != 0) return baseResult
        return compareValues(first.episodeNumber, second.episodeNumber)
    }
}
