/*
 * Turns a list index into an item key by applying key to items[index].
 */
package com.personal.auroraiptv.ui.screens.settings

internal class OptionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
