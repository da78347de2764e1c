/*
 * Holds two fixed composable lambdas for the billing paywall, a dimmed close icon and a retry
 * label, created once in an object so each use passes the same instance.
 */
package com.personal.auroraiptv.ui.screens.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsPaywallScreen {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White.copy(alpha = 0.6f)
        )
    }

    /**
     * The RowScope receiver lets this label fill a row-scoped content slot, such as a Material3
     * button's content.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
