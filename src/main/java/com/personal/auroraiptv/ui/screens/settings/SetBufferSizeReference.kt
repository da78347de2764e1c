/*
 * Adapts a SettingsViewModel into a BufferSize callback; invoke passes the chosen size straight to
 * setBufferSize unchanged.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.BufferSize
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class SetBufferSizeReference(private val viewModel: SettingsViewModel) : Function1<BufferSize, Unit> { override fun invoke(size: BufferSize) { viewModel.setBufferSize(size) } }
