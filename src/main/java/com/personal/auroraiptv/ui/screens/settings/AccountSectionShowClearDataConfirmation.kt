/*
 * Wraps viewModel.showClearDataConfirmation() in a () -> Unit object, so calling it forwards
 * straight to the view model.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AccountSectionShowClearDataConfirmation(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showClearDataConfirmation()
    }
}
