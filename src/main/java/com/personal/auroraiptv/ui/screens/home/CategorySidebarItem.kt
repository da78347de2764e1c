/*
 * Renders one category row for a list index and marks the row whose label equals selectedCategory
 * as selected.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class CategorySidebarItem(
    private val items: List<String>,
    private val selectedCategory: String,
    private val selectedFocusRequester: FocusRequester,
    private val onCategorySelected: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Only a category equal to selectedCategory gets the focus requester. Duplicate strings
        // equal to it would each be marked selected and share the same requester.
        SelectableRow(
            label = category,
            isSelected = category == selectedCategory,
            requester = if (category == selectedCategory) selectedFocusRequester else null,
            onClick = { onCategorySelected(category) },
        )
    }
}
