/*
 * Implements (UiScale) -> Unit, passing each chosen scale unchanged to viewModel.setUiScale as a
 * selection callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.UiScale
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetUiScale(
    private val viewModel: SettingsViewModel
) : (UiScale) -> Unit {
    override fun invoke(scale: UiScale) {
        viewModel.setUiScale(scale)
    }
}
