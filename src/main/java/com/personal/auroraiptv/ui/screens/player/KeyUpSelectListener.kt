/*
 * Turns key events into the selection of one fixed track option.
 */
package com.personal.auroraiptv.ui.screens.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Selects the option on key-up of center / enter keys.
internal class KeyUpSelectListener(
    private val onSelect: (TrackOption) -> Unit,
    private val option: TrackOption,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Returning true consumes the event. Any other key, or a key-down, returns false so other
        // handlers still receive it.
        if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.DirectionCenter ||
                event.key == Key.Enter ||
                event.key == Key.NumPadEnter)
        ) {
            onSelect(option)
            return true
        }
        return false
    }
}
