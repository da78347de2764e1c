/*
 * Mirrors whether a node holds focus into Compose state, so each focus change overwrites the flag
 * with the current value.
 */
package com.personal.auroraiptv.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
