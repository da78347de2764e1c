/*
 * Pairs an EpgProgramme with its own startAt and stopAt Long values.
 */
package com.personal.auroraiptv.ui.screens.home

import com.personal.auroraiptv.data.models.EpgProgramme

internal data class RenderProgramme(
    val programme: EpgProgramme,
    val startAt: Long,
    val stopAt: Long,
)
