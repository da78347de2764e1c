package com.personal.auroraiptv

import android.Manifest
import com.personal.auroraiptv.data.repository.RepositoryProvider
import com.revenuecat.purchases.Purchases
import java.net.URL
import org.robolectric.Shadows.shadowOf

/**
 * The real AuroraApplication, started the way a device would: Robolectric grants no permission by
 * itself, so INTERNET (which RevenueCat checks) is granted first. RevenueCat's calls are kept on
 * this machine, where no billing service answers.
 */
class TestAuroraApplication : AuroraApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET)
        Purchases.proxyURL = URL("http://localhost:9/")
        // Robolectric keeps static state between tests; each test starts with a fresh repository
        RepositoryProvider::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(RepositoryProvider, null)
        super.onCreate()
    }
}
