package com.personal.auroraiptv.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.personal.auroraiptv.data.models.LiveChannel
import com.personal.auroraiptv.data.models.StreamFormat
import com.personal.auroraiptv.ui.screens.settings.buildTrackSelectionParameters
import com.personal.auroraiptv.ui.screens.settings.resolveStreamUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the mini-player shows: the channel playing, the URL it was opened with and the player's
 * buffering/playing/error state. The default value means nothing is loaded.
 */
data class MiniPlayerUiState(
    val channel: LiveChannel? = null,
    val streamUrl: String? = null,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val error: String? = null,
)

/**
 * Owns the one ExoPlayer behind the guide's mini-player. The full-screen player reuses [player]
 * while the mini-player is active, so playback continues without reloading the stream.
 */
class MiniPlayerViewModel(application: Application) : AndroidViewModel(application) {
    /** Built once from the application context and released in [onCleared]. */
    val player: ExoPlayer = ExoPlayer.Builder(application).build()

    private val _uiState = MutableStateFlow(MiniPlayerUiState())
    val uiState: StateFlow<MiniPlayerUiState> = _uiState.asStateFlow()

    // Keeps buffering/playing/error current; a new load starts from a clean state in loadChannel.
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _uiState.update { it.copy(isBuffering = playbackState == Player.STATE_BUFFERING) }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying, error = if (isPlaying) null else it.error) }
        }

        override fun onPlayerError(error: PlaybackException) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    isPlaying = false,
                    error = error.cause?.message ?: error.message ?: "Stream could not be opened",
                )
            }
        }
    }

    init {
        player.addListener(listener)
    }

    /**
     * Plays [channel] in the mini-player: applies the language preferences, opens the stream in the
     * preferred format and starts it when [autoPlay] is on (otherwise it is prepared and paused).
     */
    fun loadChannel(
        channel: LiveChannel,
        streamFormatPreference: StreamFormat,
        audioLanguagePreference: String,
        subtitleLanguagePreference: String,
        autoPlay: Boolean,
    ) {
        val url = resolveStreamUrl(channel.streamUrl, streamFormatPreference)
        _uiState.value = MiniPlayerUiState(channel = channel, streamUrl = url)
        player.trackSelectionParameters =
            buildTrackSelectionParameters(audioLanguagePreference, subtitleLanguagePreference)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = autoPlay
    }

    /** Stops playback and drops the media item; the player itself stays for the next channel. */
    fun stopPlayback() {
        player.stop()
        player.clearMediaItems()
        _uiState.value = MiniPlayerUiState()
    }

    override fun onCleared() {
        player.removeListener(listener)
        player.release()
        super.onCleared()
    }
}
