/*
 * Implements (EpgRefreshInterval) -> Unit, passing each chosen interval unchanged to
 * viewModel.setEpgRefreshInterval, so it can serve as a selection callback on the settings screen.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.EpgRefreshInterval
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class EpgSectionSetEpgRefreshInterval(
    private val viewModel: SettingsViewModel
) : (EpgRefreshInterval) -> Unit {
    override fun invoke(interval: EpgRefreshInterval) {
        viewModel.setEpgRefreshInterval(interval)
    }
}
