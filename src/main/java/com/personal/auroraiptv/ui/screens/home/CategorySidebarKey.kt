/*
 * Turns a list index into the key computed from that category string.
 */
package com.personal.auroraiptv.ui.screens.home

class CategorySidebarKey(
    private val key: ((String) -> Any),
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
