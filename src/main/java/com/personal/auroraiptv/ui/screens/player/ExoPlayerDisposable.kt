/*
 * Undoes player setup when an effect leaves composition: the listener is always detached first,
 * and the player is then released unless it is external.
 */
package com.personal.auroraiptv.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val isExternalPlayer: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        if (!isExternalPlayer) player.release()
    }
}
