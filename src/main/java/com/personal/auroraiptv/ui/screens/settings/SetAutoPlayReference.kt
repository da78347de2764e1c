/*
 * Adapts a SettingsViewModel into a Boolean callback; invoke hands the flag straight to
 * setAutoPlay.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetAutoPlayReference(private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> { override fun invoke(enabled: Boolean) { viewModel.setAutoPlay(enabled) } }
