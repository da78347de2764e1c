/*
 * Starts the app's Compose UI by making AuroraApp the whole content of this activity.
 */
package com.personal.auroraiptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.personal.auroraiptv.navigation.AuroraApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AuroraApp()
        }
    }
}
