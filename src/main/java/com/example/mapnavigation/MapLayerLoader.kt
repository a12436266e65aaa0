package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme

/**
 * 지도 레이어(타일 렌더러 또는 다운로드 레이어)를 비동기로 생성하고 MapView에 적용한다.
 */
suspend fun loadMapLayers(
    context: Context,
    mapView: MapView,
    mapType: MapType,
    mapUri: Uri?,
    themeUri: Uri?,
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
    userPolygonPolygons: List<Polygon>,
) {
    // Any exception from copying, opening or theming the map is printed and swallowed (a
    // cancellation is passed on), so addMapLayers is not reached and the view keeps its current
    // layers.
    var mapDataStore: MapFile? = null
    try {
        // All map types share one cache named "mapcache", with screen ratio 1f and overdraw factor
        // 1.0.
        val tileCache = AndroidUtil.createTileCache(
            context, "mapcache",
            mapView.model.displayModel.tileSize, 1f,
            1.0,
        )
        // Stays null for the online sources, because only an offline map file supplies a start
        // position.
        var startPos: LatLong? = null
        val layer: TileLayer<*>? = when (mapType) {
            // 오프라인 지도 URI가 없으면 레이어 없이 진행한다
            MapType.OFFLINE -> if (mapUri == null) null else {
                // MapFile reads a File rather than a content URI, so the map is copied into the
                // cache dir. The fixed name means each load replaces the previous copy; the copy is
                // renamed over it, so a map file still open there keeps reading its own data. If
                // openInputStream returns null, nothing is copied and MapFile opens whatever is
                // already at this path.
                val tempFile = File(context.cacheDir, "current.map")
                context.contentResolver.openInputStream(mapUri)?.use { inputStream ->
                    val copy = File(context.cacheDir, "current.map.part")
                    FileOutputStream(copy).use { outputStream -> inputStream.copyTo(outputStream) }
                    copy.renameTo(tempFile)
                }
                mapDataStore = MapFile(tempFile)
                startPos = mapDataStore.startPosition()

                // Without a theme URI, the built-in default theme is used.
                val theme: XmlRenderTheme = if (themeUri == null) {
                    InternalRenderTheme.DEFAULT
                } else {
                    // This uses the same fixed-name copy as the map file, so a null stream leaves
                    // the earlier theme file in place.
                    val themeFile = File(context.cacheDir, "current.xml")
                    context.contentResolver.openInputStream(themeUri)?.use { inputStream ->
                        FileOutputStream(themeFile).use { outputStream -> inputStream.copyTo(outputStream) }
                    }
                    ExternalRenderTheme(themeFile)
                }

                val multiMapDataStore = MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_FIRST)
                // This is the only store. Its start zoom and position are not used here, because
                // startPos is read from mapDataStore directly.
                multiMapDataStore.addMapDataStore(mapDataStore, false, false)

                val l = TileRendererLayer(
                    tileCache, multiMapDataStore, mapView.model.mapViewPosition,
                    AndroidGraphicFactory.INSTANCE
                )
                l.setXmlRenderTheme(theme)
                l
            }
            MapType.GOOGLE_SATELLITE -> {
                val tileSource = OnlineMapSource("GoogleSat", "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}", 0, 20)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_STREET -> {
                val tileSource = OnlineMapSource("VworldStreet", "https://xdworld.vworld.kr/2d/Base/service/{z}/{x}/{y}.png", 0, 19)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_SATELLITE -> {
                val tileSource = OnlineMapSource("VworldSat", "https://xdworld.vworld.kr/2d/Satellite/service/{z}/{x}/{y}.jpeg", 0, 19)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, tileSource, AndroidGraphicFactory.INSTANCE)
            }
        }

        // MapView layers are changed on the main thread, while the file copies above run on the
        // caller's dispatcher.
        withContext(Dispatchers.Main) {
            addMapLayers(
                layer, mapView, startPos,
                previousTrackPolyline, recordingTrackPolyline,
                drawingPolyline, drawingGuidanceLine, drawingPolygonGuidanceLineStart,
                guidanceLine, precisionCrosshairH, precisionCrosshairV,
                fixedZoomCursorMarker, circle10cm, circle50cm, circle1m,
                poiMarkers, dxfLinePolylines, dxfPolygonPolygons,
                referenceLinePolylines, referencePolygonPolygons,
                userPolygonPolygons
            )
        }
    } catch (e: Exception) {
        // A map file that no layer took is closed.
        mapDataStore?.close()
        if (e is CancellationException) throw e
        e.printStackTrace()
    }
}
