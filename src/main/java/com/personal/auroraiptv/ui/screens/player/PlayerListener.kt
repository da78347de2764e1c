/*
 * Feeds player events into shared Compose state and retries failed streams. Buffering, playing
 * state, tracks and a status message are mirrored into the state holders. On an error, an internal
 * player moves to the next URL in the list, tracked by a shared retry index, and publishes an
 * error only after the last URL fails. An external player reports the error at once.
 */
package com.personal.auroraiptv.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class PlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val playbackMessage: MutableState<String>,
    private val isPlaying: MutableState<Boolean>,
    private val currentTracks: MutableState<Tracks>,
    private val isExternalPlayer: Boolean,
    private val streamUrls: List<String>,
    private val player: ExoPlayer,
    private val playbackError: MutableState<String?>,
    private val retryIndex: MutableState<Int>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        isBuffering.value = state == Player.STATE_BUFFERING
        // Other states, such as idle, keep the previous message, so a retry or error notice stays
        // visible.
        playbackMessage.value = when (state) {
            Player.STATE_BUFFERING -> "Buffering…"
            Player.STATE_ENDED -> "Stream ended"
            Player.STATE_READY -> ""
            else -> playbackMessage.value
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onTracksChanged(tracks: Tracks) {
        currentTracks.value = tracks
    }

    override fun onPlayerError(error: PlaybackException) {
        if (isExternalPlayer) {
            playbackMessage.value = ""
            // Prefers the cause's message, then the error's own message, then fixed text.
            playbackError.value = error.cause?.message ?: error.message ?: "Stream could not be opened"
            return
        }
        // Fall back to the next stream URL before reporting an error
        val nextIndex = retryIndex.value + 1
        // With three URLs and retry index 0, the first error loads URL 1 and the second loads URL
        // 2. A third error gives index 3, which is out of range, so it is reported.
        if (nextIndex < streamUrls.size) {
            retryIndex.value = nextIndex
            // Clearing the error keeps an earlier error from showing while the alternate URL
            // loads.
            playbackError.value = null
            playbackMessage.value = "Trying alternate format…"
            player.setMediaItem(MediaItem.fromUri(streamUrls[nextIndex]))
            // The player must be prepared again after setMediaItem for it to load the new source
            // after an error.
            player.prepare()
            player.playWhenReady = true
        } else {
            playbackMessage.value = ""
            playbackError.value = error.cause?.message ?: error.message ?: "Stream could not be opened"
        }
    }
}
