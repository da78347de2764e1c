/*
 * Implements (MaxChannels) -> Unit, passing each chosen limit unchanged to
 * viewModel.setMaxChannelsInGuide, so it can serve as a selection callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.MaxChannels
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class ContentSectionSetMaxChannelsInGuide(
    private val viewModel: SettingsViewModel
) : (MaxChannels) -> Unit {
    override fun invoke(max: MaxChannels) {
        viewModel.setMaxChannelsInGuide(max)
    }
}
