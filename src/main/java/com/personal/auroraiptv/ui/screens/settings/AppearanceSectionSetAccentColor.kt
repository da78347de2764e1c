/*
 * Implements (AccentColor) -> Unit by passing each chosen color unchanged to
 * viewModel.setAccentColor, serving as a selection callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetAccentColor(
    private val viewModel: SettingsViewModel
) : (AccentColor) -> Unit {
    override fun invoke(color: AccentColor) {
        viewModel.setAccentColor(color)
    }
}
