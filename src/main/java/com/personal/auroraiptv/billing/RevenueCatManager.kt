/*
 * Wraps the RevenueCat shared instance in callback-style calls for reading customer info and
 * offerings, buying a package and restoring purchases, plus one check that maps customer info to
 * the pro entitlement. Every call goes through Purchases.sharedInstance, so Purchases.configure in
 * AuroraApplication.onCreate must run first. The library's helper extensions take the error
 * callback first, which is why onError is passed before onSuccess.
 */
package com.personal.auroraiptv.billing

import android.app.Activity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith

object RevenueCatManager {
    const val PRO_ENTITLEMENT_ID = "aurora_iptv_pro"

    fun refreshCustomerInfo(
        onSuccess: (CustomerInfo) -> Unit,
        onError: (PurchasesError) -> Unit
    ) {
        Purchases.sharedInstance.getCustomerInfoWith(onError, onSuccess)
    }

    fun isProActive(customerInfo: CustomerInfo): Boolean {
        // Only an entitlement that is currently active under this exact id counts; expired or
        // unknown entitlements give false.
        return customerInfo.entitlements.active.containsKey(PRO_ENTITLEMENT_ID)
    }

    fun getOfferings(
        onSuccess: (Offerings) -> Unit,
        onError: (PurchasesError) -> Unit
    ) {
        Purchases.sharedInstance.getOfferingsWith(onError, onSuccess)
    }

    fun purchasePackage(
        activity: Activity,
        packageToPurchase: Package,
        onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
        onError: (PurchasesError, Boolean) -> Unit
    ) {
        // The library passes true as the Boolean in onError when the user cancelled the purchase.
        Purchases.sharedInstance.purchaseWith(
            PurchaseParams.Builder(activity, packageToPurchase).build(),
            onError,
            onSuccess
        )
    }

    fun restorePurchases(
        onSuccess: (CustomerInfo) -> Unit,
        onError: (PurchasesError) -> Unit
    ) {
        Purchases.sharedInstance.restorePurchasesWith(onError, onSuccess)
    }
}
