/*
 * Holds fixed pieces of Compose UI as lambdas, each created once when the object is first used, so
 * every screen that passes one in gets the same instance each time it recomposes. The lambdas with
 * a RowScope receiver suit button content slots, which Material3 buttons call inside a Row; the
 * others fit title and label slots.
 */
package com.personal.auroraiptv.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas for the settings screen's icons, button labels and PIN dialog texts.
internal object ComposableSingletonsSettingsScreen {
    /**
     * The icon is fixed at 18 dp and always tinted white, whatever the theme; screen readers
     * announce "Back".
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
    val languageCodeCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val languageCodeOkLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    /**
     * Each Cancel label is its own lambda, so changing the text for one dialog leaves the others
     * as they are.
     */
    val optionDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val pinDialogTitle: @Composable () -> Unit = {
        Text(text = "Change PIN")
    }
    val newPinLabel: @Composable () -> Unit = {
        Text(text = "Enter new PIN")
    }
    val confirmNewPinLabel: @Composable () -> Unit = {
        Text(text = "Confirm new PIN")
    }
    val pinDialogSaveLabel: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val pinDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val pinGateTitle: @Composable () -> Unit = {
        Text(text = "Enter PIN")
    }
    /**
     * The "4-digit" in this text is only a label; nothing here limits what the field accepts.
     */
    val pinGateFieldLabel: @Composable () -> Unit = {
        Text(text = "Enter 4-digit PIN")
    }
    val pinGateOkLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    val pinGateCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * This is the confirm label for the clear-data action, so its text should make clear that
     * confirming goes ahead with clearing.
     */
    val clearDataConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }
    val clearDataCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
