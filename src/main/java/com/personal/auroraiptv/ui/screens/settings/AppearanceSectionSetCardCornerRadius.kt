/*
 * Implements (CardCornerRadius) -> Unit, passing each chosen radius unchanged to
 * viewModel.setCardCornerRadius, so it can serve as a selection callback.
 */
package com.personal.auroraiptv.ui.screens.settings

import com.personal.auroraiptv.data.models.CardCornerRadius
import com.personal.auroraiptv.viewmodel.SettingsViewModel

internal class AppearanceSectionSetCardCornerRadius(
    private val viewModel: SettingsViewModel
) : (CardCornerRadius) -> Unit {
    override fun invoke(radius: CardCornerRadius) {
        viewModel.setCardCornerRadius(radius)
    }
}
