/*
 * Drives a paywall screen through one state flow, loading offerings from RevenueCatManager as soon
 * as the view model is created. Purchase and restore run only after offerings have loaded. Each
 * marks the state busy, then writes back a copy of the state captured when it started and passes
 * the CustomerInfo to the caller's callback.
 */
package com.personal.auroraiptv.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.personal.auroraiptv.billing.RevenueCatManager
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Package
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PaywallViewModel : ViewModel() {
    
    /**
     * This holder is private and callers see only the read-only view, so every state change goes
     * through this class.
     */
    private val _uiState = MutableStateFlow<PaywallUiState>(PaywallUiState.Loading)
    val uiState: StateFlow<PaywallUiState> = _uiState.asStateFlow()
    
    init {
        loadOfferings()
    }
    
    fun loadOfferings() {
        // Resetting to Loading first lets a retry after Error show progress while the request
        // runs.
        _uiState.update { PaywallUiState.Loading }
        RevenueCatManager.getOfferings(
            onSuccess = { offerings ->
                _uiState.update { PaywallUiState.Success(offerings) }
            },
            onError = { error ->
                _uiState.update { PaywallUiState.Error(error.message) }
            }
        )
    }
    
    fun purchasePackage(
        activity: Activity,
        packageToPurchase: Package,
        onPurchaseSuccess: (CustomerInfo) -> Unit
    ) {
        val currentState = _uiState.value
        // A purchase needs the loaded offerings state; in Loading or Error the call does nothing
        // and onPurchaseSuccess is never invoked.
        if (currentState !is PaywallUiState.Success) return
        
        // Clearing error here hides any message left from an earlier attempt while the new one
        // runs.
        _uiState.update { currentState.copy(isPurchasing = true, error = null) }
        
        RevenueCatManager.purchasePackage(
            activity = activity,
            packageToPurchase = packageToPurchase,
            onSuccess = { _, customerInfo ->
                _uiState.update { currentState.copy(isPurchasing = false) }
                onPurchaseSuccess(customerInfo)
            },
            onError = { error, userCancelled ->
                if (userCancelled) {
                    // A user cancellation only drops the busy flag, with no error shown.
                    _uiState.update { currentState.copy(isPurchasing = false) }
                } else {
                    _uiState.update { currentState.copy(isPurchasing = false, error = error.message) }
                }
            }
        )
    }
    
    fun restorePurchases(onRestoreSuccess: (CustomerInfo) -> Unit) {
        val currentState = _uiState.value
        if (currentState !is PaywallUiState.Success) return
        
        _uiState.update { currentState.copy(isRestoring = true, error = null) }
        
        RevenueCatManager.restorePurchases(
            onSuccess = { customerInfo ->
                _uiState.update { currentState.copy(isRestoring = false) }
                onRestoreSuccess(customerInfo)
            },
            onError = { error ->
                _uiState.update { currentState.copy(isRestoring = false, error = error.message) }
            }
        )
    }
    
    fun clearError() {
        val currentState = _uiState.value
        if (currentState is PaywallUiState.Success) {
            _uiState.update { currentState.copy(error = null) }
        }
    }
    
    /**
     * Returns a new PaywallViewModel whatever modelClass is requested, so the cast holds only when
     * PaywallViewModel is the class asked for.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PaywallViewModel() as T
        }
    }
}
