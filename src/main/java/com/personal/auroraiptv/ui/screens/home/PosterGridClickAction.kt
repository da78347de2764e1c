/*
 * Binds one item to a click callback as a no-argument action.
 */
package com.personal.auroraiptv.ui.screens.home

internal class PosterGridClickAction<T>(
    private val onClick: (T) -> Unit,
    private val item: T,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
