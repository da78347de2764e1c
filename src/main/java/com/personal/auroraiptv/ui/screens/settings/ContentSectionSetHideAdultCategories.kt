/*
 * Implements (Boolean) -> Unit, passing each toggle value unchanged to
 * viewModel.setHideAdultCategories.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class ContentSectionSetHideAdultCategories(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(hide: Boolean) {
        viewModel.setHideAdultCategories(hide)
    }
}
