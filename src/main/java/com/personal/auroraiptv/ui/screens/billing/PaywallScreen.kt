package com.personal.auroraiptv.ui.screens.billing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.personal.auroraiptv.viewmodel.PaywallUiState
import com.personal.auroraiptv.viewmodel.PaywallViewModel
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package

private typealias Singletons = ComposableSingletonsPaywallScreen

/**
 * Aurora Pro offer: the current offering's packages to buy, restore, and the close icon. Loading
 * shows a spinner, a failed load its message with Retry.
 */
@Composable
fun PaywallDialog(
    viewModel: PaywallViewModel,
    onDismiss: () -> Unit,
    onUnlocked: (CustomerInfo) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val activity = LocalContext.current.findActivity()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF11151F)) {
            Column(Modifier.widthIn(min = 300.dp, max = 480.dp).padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Aurora Pro",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, content = Singletons.closeIcon)
                }
                when (val s = state) {
                    PaywallUiState.Loading -> Box(
                        Modifier.fillMaxWidth().height(120.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                    is PaywallUiState.Error -> PaywallError(s.message, onRetry = viewModel::loadOfferings)
                    is PaywallUiState.Success -> PaywallOffer(
                        state = s,
                        onPurchase = { pkg ->
                            // Purchases need the hosting Activity; without one nothing starts.
                            activity?.let { viewModel.purchasePackage(it, pkg) { info -> onUnlocked(info) } }
                        },
                        onRestore = { viewModel.restorePurchases { info -> onUnlocked(info) } }
                    )
                }
            }
        }
    }
}

@Composable
private fun PaywallError(message: String, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 12.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, content = Singletons.retryLabel)
    }
}

@Composable
private fun PaywallOffer(state: PaywallUiState.Success, onPurchase: (Package) -> Unit, onRestore: () -> Unit) {
    val packages = state.offerings.current?.availablePackages.orEmpty()
    val busy = state.isPurchasing || state.isRestoring
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 12.dp)) {
        if (packages.isEmpty()) {
            Text("No offers are available right now.", color = Color.White.copy(alpha = 0.7f))
        }
        packages.forEach { pkg ->
            Button(
                onClick = { onPurchase(pkg) },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("${pkg.product.title} · ${pkg.product.price.formatted}")
            }
        }
        if (state.isPurchasing) Text("Purchasing…", color = Color.White.copy(alpha = 0.7f))
        TextButton(onClick = onRestore, enabled = !busy, modifier = Modifier.align(Alignment.End)) {
            Text(if (state.isRestoring) "Restoring…" else "Restore purchases")
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The Activity behind a Compose context, unwrapping ContextWrappers; null if there is none. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
