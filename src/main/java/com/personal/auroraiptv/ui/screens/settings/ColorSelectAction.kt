/*
 * Handles picking one accent color: a pro-only color chosen by a non-pro user calls onShowPaywall,
 * and every other case passes the color to onColorSelected.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.AccentColor

internal class ColorSelectAction(
    private val isProOnly: Boolean,
    private val isProUser: Boolean,
    private val onShowPaywall: () -> Unit,
    private val onColorSelected: (AccentColor) -> Unit,
    private val color: AccentColor
) : () -> Unit {
    override fun invoke() {
        if (isProOnly && !isProUser) {
            onShowPaywall()
        } else {
            onColorSelected(color)
        }
    }
}
