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
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Each val is built once with the object and reused, so callers always get the same lambda
     * instance rather than a new one per call. The icon is fixed at 18 dp and white whatever the
     * theme.
     */
    val `lambda$1280891212`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
    /**
     * The RowScope receiver fits Row-based slots such as button content. Each "Cancel" label is a
     * separate value, so editing one leaves the others unchanged.
     */
    val `lambda$-1127858306`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda$-296388224`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    val `lambda$1107480962`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda$-624424919`: @Composable () -> Unit = {
        Text(text = "Change PIN")
    }
    val `lambda$392405689`: @Composable () -> Unit = {
        Text(text = "Enter new PIN")
    }
    val `lambda$-1722451166`: @Composable () -> Unit = {
        Text(text = "Confirm new PIN")
    }
    val `lambda$1945587472`: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
    val `lambda$-1938769458`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda$1290476539`: @Composable () -> Unit = {
        Text(text = "Enter PIN")
    }
    val `lambda$2016014187`: @Composable () -> Unit = {
        Text(text = "Enter 4-digit PIN")
    }
    val `lambda$819190836`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
    val `lambda$-968678986`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    val `lambda$-1017273131`: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }
    val `lambda$429307735`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
