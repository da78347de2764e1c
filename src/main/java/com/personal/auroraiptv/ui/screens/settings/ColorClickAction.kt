/*
 * Function object whose invocation forwards straight to the wrapped color click handler.
 */
package com.personal.auroraiptv.ui.screens.settings

internal class ColorClickAction(
    private val handleColorClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        handleColorClick()
    }
}
