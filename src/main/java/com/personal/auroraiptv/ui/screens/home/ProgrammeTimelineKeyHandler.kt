/*
 * Turns left/right key-down events in the programme timeline into focus moves between programme
 * blocks, or into the earlier/later callbacks at either end. The handler only reads the shared
 * focusedIndex state and never writes it, so the next press uses whatever value the state's owner
 * has set by then.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles DPAD LEFT/RIGHT navigation across the flattened block list (programmes + gaps)
 * inside the programme timeline.
 *
 * Focus skips gap blocks — only real programmes are reachable via key navigation.
 * When nothing is focused, or there is no further programme in that direction, the
 * left/right press is forwarded to [onEarlier] / [onLater].
 */
internal class ProgrammeTimelineKeyHandler(
    private val placements: List<ProgrammePlacement>,
    private val focusedIndex: MutableState<Int>,
    private val firstFocusableIndex: Int,
    private val firstFocusRequester: FocusRequester,
    private val perBlockFocusRequesters: List<FocusRequester>,
    private val onEarlier: () -> Unit,
    private val onLater: () -> Unit,
) {
    /**
     * Returns true for every left or right key-down, whether focus moved or a callback ran, and
     * false for every other event.
     */
    operator fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unconsumed, so each press acts once instead of
        // on both down and up.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // A negative index means no block is focused, so the press goes to onEarlier
                // without any scan.
                if (focusedIndex.value < 0) {
                    onEarlier()
                } else {
                    // Scans backwards past gaps. For example, with blocks [programme, gap,
                    // programme] and focus at 2, it checks 1 (a gap) and then 0, and picks 0.
                    // Focus at 0 gives an empty range and null.
                    val prevFocusable = (focusedIndex.value - 1 downTo 0)
                        .firstOrNull { !placements[it].isGap }
                    if (prevFocusable == null) {
                        onEarlier()
                    } else {
                        // Any exception from looking up or requesting focus is swallowed, and a
                        // null requester leaves focus unchanged. The press is still consumed.
                        runCatching {
                            programmeFocusRequester(
                                blocks = placements,
                                firstFocusableIndex = firstFocusableIndex,
                                firstFocusRequester = firstFocusRequester,
                                perBlockFocusRequesters = perBlockFocusRequesters,
                                index = prevFocusable
                            )?.requestFocus()
                        }
                    }
                }
                true
            }

            Key.DirectionRight -> {
                if (focusedIndex.value < 0) {
                    onLater()
                } else {
                    // Mirrors the left scan. Focus at lastIndex gives an empty range, so the press
                    // goes to onLater.
                    val nextFocusable = (focusedIndex.value + 1..placements.lastIndex)
                        .firstOrNull { !placements[it].isGap }
                    if (nextFocusable == null) {
                        onLater()
                    } else {
                        runCatching {
                            programmeFocusRequester(
                                blocks = placements,
                                firstFocusableIndex = firstFocusableIndex,
                                firstFocusRequester = firstFocusRequester,
                                perBlockFocusRequesters = perBlockFocusRequesters,
                                index = nextFocusable
                            )?.requestFocus()
                        }
                    }
                }
                true
            }

            else -> false
        }
    }
}
