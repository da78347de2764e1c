/*
 * Describes one programme cell by horizontal start and width fractions, with its text, highlight,
 * gap and future flags.
 */
package com.personal.auroraiptv.ui.screens.home

internal data class ProgrammePlacement(
    val title: String,
    val subtitle: String,
    val highlighted: Boolean,
    val startFraction: Float,
    val widthFraction: Float,
    val isGap: Boolean = false,
    val isFuture: Boolean = false,
)
