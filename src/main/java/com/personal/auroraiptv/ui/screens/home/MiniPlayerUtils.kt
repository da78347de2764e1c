package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.EpgProgramme
import com.personal.auroraiptv.data.models.LiveChannel

/**
 * Returns the programme that is currently airing for [channel], or null if there is none.
 * A programme is "now" when startAt <= [nowMillis] < stopAt.
 */
internal fun currentProgramme(
    channel: LiveChannel,
    epgByChannel: Map<String, List<EpgProgramme>>,
    nowMillis: Long = System.currentTimeMillis()
): EpgProgramme? =
    epgByChannel[channel.id]?.firstOrNull { programme ->
        programme.startAt <= nowMillis && nowMillis < programme.stopAt
    }

/**
 * Returns the earliest programme for [channel] starting at or after [nowMillis], or null.
 */
internal fun nextProgramme(
    channel: LiveChannel,
    epgByChannel: Map<String, List<EpgProgramme>>,
    nowMillis: Long = System.currentTimeMillis()
): EpgProgramme? =
    epgByChannel[channel.id]
        ?.asSequence()
        ?.filter { it.startAt >= nowMillis }
        ?.minByOrNull { it.startAt }
