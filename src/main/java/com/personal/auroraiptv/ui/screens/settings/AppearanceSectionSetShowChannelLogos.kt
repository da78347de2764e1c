/*
 * Implements (Boolean) -> Unit, passing each toggle value unchanged to
 * viewModel.setShowChannelLogos.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetShowChannelLogos(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        viewModel.setShowChannelLogos(show)
    }
}
