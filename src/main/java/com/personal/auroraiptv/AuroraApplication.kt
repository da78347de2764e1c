package com.personal.auroraiptv

import android.app.Application
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration

/**
 * Application entry point; it configures RevenueCat, whose shared instance the paywall reads from
 * the first screen on.
 */
open class AuroraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Purchases.configure(PurchasesConfiguration.Builder(this, BuildConfig.REVENUECAT_API_KEY).build())
    }
}
