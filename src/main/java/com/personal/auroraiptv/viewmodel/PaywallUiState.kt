/*
 * Models the paywall screen's states: loading, loaded offerings with purchase or restore flags and
 * an inline error, or a load failure.
 */
package com.personal.auroraiptv.viewmodel

import com.revenuecat.purchases.Offerings

sealed interface PaywallUiState {
    data object Loading : PaywallUiState
    data class Success(
        val offerings: Offerings,
        val isPurchasing: Boolean = false,
        val isRestoring: Boolean = false,
        val error: String? = null
    ) : PaywallUiState
    data class Error(val message: String) : PaywallUiState
}
