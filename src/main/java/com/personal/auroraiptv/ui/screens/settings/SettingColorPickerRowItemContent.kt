/*
 * Draws one circular accent-color swatch for each list index in a lazy row, and shows selection
 * and focus through its border. Each item looks up its AccentColor by index and keeps its own
 * focus flag. It builds one remembered click handler from the pro flags, the paywall callback and
 * the selection callback. A click and the select key both go to that same handler.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.personal.auroraiptv.data.models.AccentColor

/**
 * Item of the color picker row for accent color selection
 */
internal class SettingColorPickerRowItemContent(
    private val items: List<AccentColor>,
    private val currentColor: AccentColor,
    private val isProOnly: Boolean,
    private val isProUser: Boolean,
    private val onShowPaywall: () -> Unit,
    private val onColorSelected: (AccentColor) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items; any other value throws here.
        val color = items[index]
        // The focus flag lives only while this item stays in composition; the focus listener below
        // writes it and the border reads it.
        val isColorFocused = remember { mutableStateOf(false) }
        val isSelected = color == currentColor
        // The handler is rebuilt only when one of these keys changes, so the key and click
        // wrappers below keep the same instance across recompositions.
        val handleClick = remember(
            isProOnly,
            isProUser,
            onShowPaywall,
            onColorSelected,
            color
        ) {
            ColorSelectAction(
                isProOnly,
                isProUser,
                onShowPaywall,
                onColorSelected,
                color
            )
        }
        // clip comes before background so the fill is round. The border puts selection ahead of
        // focus: a selected swatch gets 3dp white, a focused one gets 2dp white at half alpha, and
        // any other gets 0dp transparent. indication = null means a click draws no visual
        // feedback.
        Box(
            modifier = Modifier.size(40.dp).clip(shape = CircleShape).background(color = color.toComposeColor()).border(width = (if (isSelected) 3.dp else if (isColorFocused.value) 2.dp else 0.dp), color = (if (isSelected) Color.White else if (isColorFocused.value) Color.White.copy(
                alpha = 0.5f
            ) else Color.Transparent), shape = CircleShape).onFocusChanged(onFocusChanged = remember {
                ColorFocusListener(isColorFocused)
            }).onSelectKey(remember(handleClick) {
                ColorSelectKeyAction(handleClick)
            }).focusable(enabled = true, interactionSource = null).clickable(indication = null, interactionSource = remember {
                MutableInteractionSource()
            }, onClick = remember(handleClick) {
                ColorClickAction(handleClick)
            }, onClickLabel = null, role = null, enabled = true)
                // Named for tests and accessibility, e.g. "Teal" or "Aurora pink".
                .semantics { contentDescription = optionLabel(color) }
        )
    }
}
