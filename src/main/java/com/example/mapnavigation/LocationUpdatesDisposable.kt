/*
 * Compose effect cleanup that stops fused location updates for this callback when disposed, so no
 * fixes arrive after the effect leaves composition.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

class LocationUpdatesDisposable(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
