/*
 * Adds layers to a mapsforge MapView in a fixed stacking order: an optional base layer is inserted
 * at index 0, the twelve fixed drawing layers are appended next, and then the overlay lists follow
 * in parameter order. When a base layer is given, the function also starts tile downloading for a
 * download layer and sets the initial view. The drawing and overlay layers are added only if the
 * layer manager does not already hold them, so calling this again does not stack duplicates.
 */
package com.example.mapnavigation

import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline

/**
 * Drawing order follows list position: base layer at index 0, then fixed drawing layers, then
 * overlays.
 */
internal fun addMapLayers(
    baseLayer: Layer?,
    mapView: MapView,
    offlineStartPos: LatLong?,
    previousTrackPolyline: Polyline,
    recordingTrackPolyline: Polyline,
    drawingPolyline: Polyline,
    drawingGuidanceLine: Polyline,
    drawingPolygonGuidanceLineStart: Polyline,
    guidanceLine: Polyline,
    precisionCrosshairH: Polyline,
    precisionCrosshairV: Polyline,
    fixedZoomCursorMarker: Marker,
    circle10cm: Circle,
    circle50cm: Circle,
    circle1m: Circle,
    poiMarkers: List<Marker>,
    dxfLinePolylines: List<Polyline>,
    dxfPolygonPolygons: List<Polygon>,
    referenceLinePolylines: List<Polyline>,
    referencePolygonPolygons: List<Polygon>,
    userPolygonPolygons: List<Polygon>
) {
    // 1. Add Base Layer at index 0
    baseLayer?.let { layer ->
        mapView.layerManager.layers.add(0, layer)
        // A TileDownloadLayer fetches no tiles until start() is called.
        if (layer is TileDownloadLayer) {
            layer.start()
        }
        
        // With an offline start position the view jumps there at zoom 17. Otherwise the current
        // zoom is only raised to a floor of 10: zoom 6 becomes 10, while zoom 14 is left
        // unchanged.
        offlineStartPos?.let { pos ->
            mapView.model.mapViewPosition.setCenter(pos)
            mapView.model.mapViewPosition.setZoomLevel(17.toByte())
        } ?: run {
            if (mapView.model.mapViewPosition.zoomLevel < 10.toByte()) {
                mapView.model.mapViewPosition.setZoomLevel(10.toByte())
            }
        }
    }

    // 2. Add Fixed drawing layers above the base
    val drawingLayers = listOf(
        previousTrackPolyline,
        recordingTrackPolyline,
        drawingPolyline,
        drawingGuidanceLine,
        drawingPolygonGuidanceLineStart,
        guidanceLine,
        precisionCrosshairH,
        precisionCrosshairV,
        fixedZoomCursorMarker,
        circle10cm,
        circle50cm,
        circle1m
    )

    // Appending after the base layer makes these draw above it, and the contains check skips
    // layers that an earlier call already added.
    drawingLayers.forEach { layer ->
        if (!mapView.layerManager.layers.contains(layer)) {
            mapView.layerManager.layers.add(layer)
        }
    }

    // 3. Add Overlays (POIs, DXF, etc.) on top
    poiMarkers.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
    dxfLinePolylines.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
    dxfPolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
    referenceLinePolylines.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
    referencePolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
    // User polygons are appended last, so they draw above every other overlay.
    userPolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
}
