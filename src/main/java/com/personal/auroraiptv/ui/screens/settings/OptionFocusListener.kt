/*
 * Focus callback passing the shared focused state and each event's isFocused flag to
 * setOptionFocused.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class OptionFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        setOptionFocused(focused, focusState.isFocused)
    }
}
