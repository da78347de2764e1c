/*
 * Holds the icon, title and description for one feature entry.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProFeature(
    val icon: ImageVector,
    val title: String,
    val description: String
)
