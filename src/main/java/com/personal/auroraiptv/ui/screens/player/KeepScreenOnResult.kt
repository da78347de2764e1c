/*
 * When the effect is disposed, restores the host view's keep-screen-on flag to the value it had
 * before.
 */
package com.personal.auroraiptv.ui.screens.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnResult(
    private val hostView: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        hostView.keepScreenOn = previous
    }
}
