/*
 * Adapts a SettingsViewModel into a one-argument function that passes each language string to
 * setSubtitleLanguage unchanged.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetSubtitleLanguageReference(private val viewModel: SettingsViewModel) : Function1<String, Unit> { override fun invoke(language: String) { viewModel.setSubtitleLanguage(language) } }
