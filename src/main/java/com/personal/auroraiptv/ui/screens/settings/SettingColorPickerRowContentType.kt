/*
 * Turns a list index into a content type by calling contentType on items[index]; an index outside
 * items throws.
 */
package com.personal.auroraiptv.ui.screens.settings

internal class SettingColorPickerRowContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: kotlin.collections.List<Any>
) : (kotlin.Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
