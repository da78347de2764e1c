/*
 * Maps a grid index to the key computed from its item.
 */
package com.personal.auroraiptv.ui.screens.home

class PosterGridKey<T>(
    private val key: ((T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
