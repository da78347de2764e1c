/*
 * Maps a list index to the content type that its category string yields.
 */
package com.personal.auroraiptv.ui.screens.home

class CategorySidebarContentType(
    private val contentType: ((String) -> Any?),
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
