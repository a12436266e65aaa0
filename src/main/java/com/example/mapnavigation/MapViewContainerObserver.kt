/*
 * Mirrors the map's zoom level into Compose state each time the observed map model reports a
 * change, so composables can read it.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

class MapViewContainerObserver(
    private val mapView: MapView,
    private val currentZoom: MutableState<Int>
) : Observer {
    override fun onChange() {
        currentZoom.value = mapView.model.mapViewPosition.zoomLevel.toInt()
    }
}
