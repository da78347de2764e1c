/*
 * Implements (Boolean) -> Unit, passing each toggle value unchanged to
 * viewModel.setShowProgrammeDescriptions as a switch callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetShowProgrammeDescriptions(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        viewModel.setShowProgrammeDescriptions(show)
    }
}
