/*
 * Implements (Boolean) -> Unit, passing each toggle value unchanged to
 * viewModel.setAnimationsEnabled.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetAnimationsEnabled(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAnimationsEnabled(enabled)
    }
}
