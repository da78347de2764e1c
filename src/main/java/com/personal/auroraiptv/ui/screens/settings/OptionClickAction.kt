/*
 * Click callback that reports its fixed option to onOptionSelected when invoked.
 */
package com.personal.auroraiptv.ui.screens.settings

internal class OptionClickAction(
    private val onOptionSelected: (Any?) -> Unit,
    private val option: Any?
) : () -> Unit {
    override fun invoke() {
        onOptionSelected(option)
    }
}
