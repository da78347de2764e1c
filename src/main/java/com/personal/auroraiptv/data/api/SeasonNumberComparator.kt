/*
 * Orders episodes by ascending season number alone, leaving episodes within one season tied.
 */
package com.personal.auroraiptv.data.api

import com.personal.auroraiptv.data.models.SeriesEpisode

class SeasonNumberComparator : Comparator<SeriesEpisode> {
    override fun compare(first: SeriesEpisode, second: SeriesEpisode): Int = compareValues(
        first.seasonNumber,
        second.seasonNumber
    )
}
