package com.personal.auroraiptv

import android.app.Application

/**
 * Application entry point; it holds no setup of its own beyond the base class.
 */
class AuroraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
