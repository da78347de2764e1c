/*
 * Draws one row of the track list for an index into items: a 44dp rounded row that shows the
 * option's label and, when the option is selected, a check mark. It takes an index, like
 * CombinedTrackPanelKey and CombinedTrackPanelContentType. All three should be built on the same
 * items list so that each row's key, type and content match. The row keeps no selection state of
 * its own and reads it from option.isSelected. Choices are reported through onSelect from both
 * key-up and click, and the row holds only its own focus flag.
 */
package com.personal.auroraiptv.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class CombinedTrackPanelItemContent(
    private val items: List<TrackOption>,
    private val accent: Color,
    private val onSelect: (TrackOption) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because an out-of-range index throws on this list access.
        val option = items[index]
        // This is remembered per row so that focus survives recomposition. It starts false, and
        // reading focused below recomposes the row whenever the state changes.
        val focusedState = remember { mutableStateOf(false) }
        val focused by focusedState
        // This source is passed to clickable with no indication, so a click draws no ripple and
        // the focus and selection styling is the only feedback.
        val interactionSource = remember { MutableInteractionSource() }

        // Selected takes precedence over focused for both fill and border. A selected row keeps
        // the 0.22-alpha accent fill and a full accent border even while focused. A focused,
        // unselected row gets a faint white fill and a half-alpha accent border. Any other row is
        // transparent with a 0dp border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    if (option.isSelected) accent.copy(alpha = 0.22f)
                    else if (focused) Color.White.copy(alpha = 0.1f)
                    else Color.Transparent
                )
                .border(
                    if (option.isSelected || focused) 1.dp else 0.dp,
                    if (option.isSelected) accent
                    else if (focused) accent.copy(alpha = 0.5f)
                    else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .onFocusChanged(FocusChangeListener(focusedState))
                // Acting only on KeyUp gives one selection per press; other keys and KeyDown are
                // passed on, which leaves D-pad focus moves to the parent.
                .onKeyEvent(KeyUpSelectListener(onSelect, option))
                .focusable()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = OptionSelectAction(onSelect, option)
                )
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label the space left over after the check mark, and a long
            // label is cut to one line with an ellipsis.
            Text(
                text = option.label,
                color = if (option.isSelected) accent else Color.White.copy(alpha = 0.88f),
                fontWeight = if (option.isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The check mark repeats the selection already shown by colour and weight, so a
            // selected row is marked even without relying on colour.
            if (option.isSelected) {
                Text(
                    text = "✓",
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
