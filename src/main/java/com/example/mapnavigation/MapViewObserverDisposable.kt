/*
 * When Compose disposes the effect that returned this result, it removes the observer from the map
 * view's position, so no further position updates reach it.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView

class MapViewObserverDisposable(
    private val mapView: MapView,
    private val observer: MapViewContainerObserver,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.model.mapViewPosition.removeObserver(observer)
    }
}
