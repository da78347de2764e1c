/*
 * Turns a SettingsViewModel into a function taking a BufferDuration, so a caller can pass it where
 * a plain lambda is expected.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.BufferDuration
import com.personal.auroraiptv.viewmodel.SettingsViewModel

/**
 * Invoke forwards the chosen duration to setBufferDuration and returns Unit.
 */
internal class SetBufferDurationReference(private val viewModel: SettingsViewModel) : Function1<BufferDuration, Unit> { override fun invoke(duration: BufferDuration) { viewModel.setBufferDuration(duration) } }
