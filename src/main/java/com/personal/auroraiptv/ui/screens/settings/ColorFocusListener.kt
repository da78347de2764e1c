/*
 * Focus callback that hands the shared colorFocused state and each event's isFocused flag to
 * setColorFocused.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ColorFocusListener(
    private val colorFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        setColorFocused(colorFocused, focusState.isFocused)
    }
}
