/*
 * Function object forwarding each invocation to the wrapped color click handler.
 */
package com.personal.auroraiptv.ui.screens.settings

internal class ColorSelectKeyAction(
    private val handleColorClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        handleColorClick()
    }
}
