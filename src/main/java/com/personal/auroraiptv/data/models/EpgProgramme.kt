/*
 * One EPG programme whose time window is given by start and stop Long values, with an optional
 * description.
 */
package com.personal.auroraiptv.data.models

data class EpgProgramme(
    val id: String,
    val title: String,
    val description: String?,
    val startAt: Long,
    val stopAt: Long
)
