/*
 * Turns a SettingsViewModel into a function taking an EpgTimeFormat, usable anywhere a Function1
 * of that type is required.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.EpgTimeFormat
import com.personal.auroraiptv.viewmodel.SettingsViewModel

/**
 * Invoke hands the selected format to setEpgTimeFormat.
 */
internal class SetEpgTimeFormatReference(private val viewModel: SettingsViewModel) : Function1<EpgTimeFormat, Unit> { override fun invoke(format: EpgTimeFormat) { viewModel.setEpgTimeFormat(format) } }
