/*
 * Adapts a SettingsViewModel into an Int callback whose invoke passes the day count to
 * setEpgPastDays.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetEpgPastDaysReference(private val viewModel: SettingsViewModel) : Function1<Int, Unit> { override fun invoke(days: Int) { viewModel.setEpgPastDays(days) } }
