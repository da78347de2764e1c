/*
 * Holds three fixed composable lambdas that draw plain text labels. Because they are vals on an
 * object, each lambda is built once and shared by every caller.
 */
package com.personal.auroraiptv.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAuroraApp {

    /**
     * The RowScope receiver lets this label be passed to a Row-scoped content slot, such as a
     * Material3 button.
     */
    val laterButtonLambda: @Composable RowScope.() -> Unit = { Text(text = "Later") }

    val updateAvailableLambda: @Composable () -> Unit = { Text(text = "Update available") }

    val downloadButtonLambda: @Composable RowScope.() -> Unit = { Text(text = "Download") }
}
