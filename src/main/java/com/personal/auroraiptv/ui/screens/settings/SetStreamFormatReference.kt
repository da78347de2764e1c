/*
 * Turns a SettingsViewModel into a function taking a StreamFormat, so it can be passed wherever a
 * Function1 of that type is expected.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.viewmodel.SettingsViewModel

/**
 * Invoke forwards the format to setStreamFormat.
 */
internal class SetStreamFormatReference(private val viewModel: SettingsViewModel) : Function1<StreamFormat, Unit> { override fun invoke(format: StreamFormat) { viewModel.setStreamFormat(format) } }
