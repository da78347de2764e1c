/*
 * Checks the paywall when no billing service is reachable under Robolectric. The view model
 * reaches its error state both inside MainActivity and when the dialog is shown on its own. Retry
 * goes back to loading and then to error again, and Close calls onDismiss.
 */
package com.personal.auroraiptv

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.personal.auroraiptv.ui.screens.billing.PaywallDialog
import com.personal.auroraiptv.viewmodel.PaywallUiState
import com.personal.auroraiptv.viewmodel.PaywallViewModel
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pro (job 12): with no billing service the app starts and reads as unpaid. */
@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @get:Rule
    val compose = createComposeRule()

    /** RevenueCat posts its answers with delays on the main looper, whose clock moves only when told. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun appStartsAndThePaywallEndsInItsErrorState() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var paywall: PaywallViewModel
            // Fetched through the activity's ViewModelProvider, so this is the instance held in
            // the activity's store for this class.
            scenario.onActivity { paywall = ViewModelProvider(it, PaywallViewModel.Factory())[PaywallViewModel::class.java] }
            compose.waitUntil(15_000) { idle(); paywall.uiState.value is PaywallUiState.Error }
        }
    }

    @Test
    fun paywallDialogShowsTheErrorAndRetriesLoading() {
        // Built directly, without an activity, for a dialog hosted by createComposeRule.
        val paywall = PaywallViewModel()
        var dismissed = false
        compose.setContent { PaywallDialog(paywall, onDismiss = { dismissed = true }, onUnlocked = {}) }
        compose.waitUntil(15_000) { idle(); paywall.uiState.value is PaywallUiState.Error }
        compose.onNodeWithText("Retry").performClick()
        // Checked straight after the click, before any idling: retry sets Loading at once, and the
        // error only returns once the looper runs.
        assertTrue(paywall.uiState.value is PaywallUiState.Loading)
        compose.waitUntil(15_000) { idle(); paywall.uiState.value is PaywallUiState.Error }
        compose.onNodeWithText("Retry").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        assertTrue(dismissed)
    }
}
