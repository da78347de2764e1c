/*
 * Orders short-EPG programmes by ascending start time in milliseconds; equal starts stay tied.
 */
package com.personal.auroraiptv.data.api

import com.personal.auroraiptv.data.models.EpgProgramme

class ShortEpgStartAtComparator : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int = compareValues(
        first.startAt,
        second.startAt
    )
}
