/*
 * Wraps viewModel.refreshAccountInfo() in a () -> Unit object, usable wherever a no-argument
 * callback is expected.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AccountSectionRefreshAccountInfo(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAccountInfo()
    }
}
