/*
 * Adapts a SettingsViewModel into a Boolean callback; invoke passes the show flag unchanged to
 * setShowEpgProgressBar.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetShowEpgProgressBarReference(private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> { override fun invoke(show: Boolean) { viewModel.setShowEpgProgressBar(show) } }
