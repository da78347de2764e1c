/*
 * Action that reports its fixed option to onOptionSelected each time it is invoked.
 */
package com.personal.auroraiptv.ui.screens.settings

internal class OptionSelectKeyAction(
    private val onOptionSelected: (Any?) -> Unit,
    private val option: Any?
) : () -> Unit {
    override fun invoke() {
        onOptionSelected(option)
    }
}
