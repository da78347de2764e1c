/*
 * Binds one track option to the select callback as a no-argument action.
 */
package com.personal.auroraiptv.ui.screens.player

internal class OptionSelectAction(
    private val onSelect: (TrackOption) -> Unit,
    private val option: TrackOption,
) : () -> Unit {
    override fun invoke() = onSelect(option)
}
