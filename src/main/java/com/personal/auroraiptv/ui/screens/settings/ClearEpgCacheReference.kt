/*
 * Wraps a SettingsViewModel as a no-argument function whose invoke calls clearEpgCache on that
 * view model.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class ClearEpgCacheReference(private val viewModel: SettingsViewModel) : Function0<Unit> { override fun invoke() { viewModel.clearEpgCache() } }
