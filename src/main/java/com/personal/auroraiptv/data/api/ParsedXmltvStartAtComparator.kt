/*
 * Orders programmes parsed from XMLTV by ascending start time in milliseconds.
 */
package com.personal.auroraiptv.data.api

import com.personal.auroraiptv.data.models.EpgProgramme

internal class ParsedXmltvStartAtComparator : Comparator<EpgProgramme> {
    override fun compare(first: EpgProgramme, second: EpgProgramme): Int = compareValues(
        first.startAt,
        second.startAt
    )
}
