/*
 * Renders one lazy-grid cell. It takes the entry at index, derives its poster URL, name and meta
 * text through the caller's lambdas, and passes them to PosterCard along with the focus callbacks
 * and a remembered click action.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Grid item that renders a poster card for the entry at [index] of [items].
 */
@Composable
internal fun LazyGridItemScope.PosterGridItem(
    index: Int,
    items: List<Any?>,
    posterUrl: (Any?) -> String?,
    posterName: (Any?) -> String,
    posterMeta: (Any?) -> String,
    onGridFocusChanged: (Boolean) -> Unit,
    onLeftFromGrid: () -> Unit,
    onClick: (Any?) -> Unit
) {
    // Precondition: index must be within items, because list indexing throws otherwise.
    val item = items[index]
    val poster = posterUrl(item)
    val name = posterName(item)
    val meta = posterMeta(item)

    // Keyed on onClick and item, so the same click object survives recompositions until either key
    // changes.
    val onClickAction = remember(onClick, item) { PosterGridClickAction(onClick, item) }
    PosterCard(
        poster,
        name,
        meta,
        onGridFocusChanged,
        onLeftFromGrid,
        onClickAction
    )
}
