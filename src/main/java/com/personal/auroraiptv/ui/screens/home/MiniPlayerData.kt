/*
 * Bundles a live channel, its ExoPlayer and the mini-player UI state into one value.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.media3.exoplayer.ExoPlayer
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.viewmodel.MiniPlayerUiState

data class MiniPlayerData(
    val channel: LiveChannel,
    val player: ExoPlayer,
    val uiState: MiniPlayerUiState
)
