/*
 * Implements (Boolean) -> Unit, passing each toggle value unchanged to
 * viewModel.setShowContinueWatching.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class ContentSectionSetShowContinueWatching(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) {
        viewModel.setShowContinueWatching(show)
    }
}
