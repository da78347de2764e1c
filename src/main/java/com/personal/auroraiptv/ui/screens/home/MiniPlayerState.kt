/*
 * Models the mini player as either Hidden, which carries nothing, or Active, which pairs a channel
 * with its ExoPlayer.
 */
package com.personal.auroraiptv.ui.screens.home

import androidx.media3.exoplayer.ExoPlayer
import com.personal.auroraiptv.data.models.LiveChannel

internal sealed interface MiniPlayerState {
    data object Hidden : MiniPlayerState

    data class Active(
        val channel: LiveChannel,
        val player: ExoPlayer
    ) : MiniPlayerState
}
