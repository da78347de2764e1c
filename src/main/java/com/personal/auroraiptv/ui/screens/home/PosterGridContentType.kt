/*
 * Maps a grid index to the content type that its item yields.
 */
package com.personal.auroraiptv.ui.screens.home

class PosterGridContentType<T>(
    private val contentType: ((T) -> Any?),
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
