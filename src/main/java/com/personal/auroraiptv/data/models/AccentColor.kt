/*
 * Lists the selectable accent colours; each holds a packed ARGB Long that toComposeColor wraps in
 * a Compose Color.
 */
package com.personal.auroraiptv.data.models

import androidx.compose.ui.graphics.Color

enum class AccentColor(val hex: Long) {
    AuroraPink(0xFFFF5CCB),
    AuroraPurple(0xFF9B5CFF),
    AuroraBlue(0xFF5C7CFF),
    Teal(0xFF00BFA5),
    Crimson(0xFFE03A3A);

    fun toComposeColor() = Color(hex)
}
