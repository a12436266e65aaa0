/*
 * Keeps the newest location fix in Compose state, so any composable reading currentLocation
 * recomposes when updateLocation replaces it; only updateLocation can set it.
 */
package com.example.ar_goto

import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the newest fix for the AR guide screen, which follows it as it changes. */
object ARLocationManager {
    var currentLocation by mutableStateOf<Location?>(null)
        private set

    fun updateLocation(location: Location) {
        currentLocation = location
    }
}
