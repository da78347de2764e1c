/*
 * Wraps viewModel.exportDiagnostics() in a () -> Unit object so it can be passed as a plain
 * callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AboutSectionExportDiagnostics(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.exportDiagnostics()
    }
}
