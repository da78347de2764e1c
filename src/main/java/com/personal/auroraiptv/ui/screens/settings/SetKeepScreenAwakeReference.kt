/*
 * Adapts a SettingsViewModel into a Boolean callback; invoke passes the flag unchanged to
 * setKeepScreenAwake.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetKeepScreenAwakeReference(private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> { override fun invoke(enabled: Boolean) { viewModel.setKeepScreenAwake(enabled) } }
