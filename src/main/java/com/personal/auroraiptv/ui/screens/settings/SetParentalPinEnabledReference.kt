/*
 * Adapts a SettingsViewModel into a Boolean callback; invoke passes the flag unchanged to
 * setParentalPinEnabled.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetParentalPinEnabledReference(private val viewModel: SettingsViewModel) : Function1<Boolean, Unit> { override fun invoke(enabled: Boolean) { viewModel.setParentalPinEnabled(enabled) } }
