/*
 * Renders one row of a lazy option list by looking up the option at index and comparing it with
 * selectedOption. It styles the row from that result and from a remembered focus flag, which
 * OptionFocusListener updates. The key and click actions both report the same option to
 * onOptionSelected.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class OptionItemContent(
    private val items: List<Any?>,
    private val selectedOption: Any?,
    private val accentColor: Color,
    private val onOptionSelected: (Any?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the caller's item count must match
        // items.size.
        val option = items[index]
        // Equality, not identity, decides selection, so an equal copy of the selected option also
        // counts as selected.
        val isSelected = option == selectedOption

        // Per-row focus flag, kept across recompositions by remember and shared with
        // OptionFocusListener, which updates it.
        val focused = remember { mutableStateOf(false) }
        val isFocused = isOptionFocused(focused)
        // Selected is checked first, so a row that is both selected and focused gets the accent
        // tint at alpha 0.2, not the white focus tint.
        val backgroundColor = when {
            isSelected -> accentColor.copy(alpha = 0.2f)
            isFocused -> Color.White.copy(alpha = 0.08f)
            else -> Color.Transparent
        }
        val borderWidth = when {
            isSelected -> 2.dp
            isFocused -> 1.dp
            else -> 0.dp
        }
        val borderColor = when {
            isSelected -> accentColor
            isFocused -> Color.White.copy(alpha = 0.3f)
            else -> Color.Transparent
        }
        val baseModifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
        val focusableModifier = baseModifier.onFocusChanged(remember { OptionFocusListener(focused) })
        // The key and click actions are remembered per onOptionSelected and option, so a new
        // handler or a new option builds a new action.
        val interactiveModifier = focusableModifier
            .onSelectKey(remember(onOptionSelected, option) { OptionSelectKeyAction(onOptionSelected, option) })
            .focusable()
        val clickInteractionSource = remember { MutableInteractionSource() }
        val clickableModifier = interactiveModifier.clickable(
            interactionSource = clickInteractionSource,
            indication = null,
            onClick = remember(onOptionSelected, option) { OptionClickAction(onOptionSelected, option) }
        )

        // Padding comes after clickable and background, so the whole 56dp row stays clickable and
        // tinted while only the text is inset.
        val rowModifier = clickableModifier.padding(horizontal = 16.dp)

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = optionLabel(option),
                color = if (isSelected) accentColor else Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
