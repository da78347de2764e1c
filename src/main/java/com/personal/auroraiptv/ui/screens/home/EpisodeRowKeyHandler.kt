package com.personal.auroraiptv.ui.screens.home

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * EpisodeRowKeyHandler: Manages D-pad and long-press logic for series episodes.
 */
class EpisodeRowKeyHandler(
    private val isFirst: Boolean,
    private val onUpFromFirst: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onClick: () -> Unit,
    private val pressStartTime: MutableLongState,
    private val isLongPressing: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Only the first row consumes Up. Up on other rows returns false and is left to other
            // handlers.
            isFirst && event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp -> {
                onUpFromFirst()
                true
            }
            event.type == KeyEventType.KeyDown &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                // KeyDown only records when the press started; the auto-repeated downs of a held key
                // keep the first one's time. Click versus long press is decided on KeyUp.
                if (event.nativeKeyEvent.repeatCount == 0) {
                    pressStartTime.longValue = System.currentTimeMillis()
                    isLongPressing.value = false
                }
                true
            }
            event.type == KeyEventType.KeyUp &&
                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                // A release with no press on this row (focus came here while the key was held)
                // does nothing.
                if (pressStartTime.longValue == 0L) return true
                // For example, down at 1000 ms and up at 1850 ms gives 850, a long press. Up at
                // 1700 ms gives 700, a click.
                val duration = System.currentTimeMillis() - pressStartTime.longValue
                // Holding the key for 800 ms or more counts as a long press
                if (duration >= 800) {
                    onLongPress()
                    isLongPressing.value = false
                } else {
                    onClick()
                }
                // Cleared after each release so the next press starts fresh.
                pressStartTime.longValue = 0L
                true
            }
            else -> false
        }
    }
}
