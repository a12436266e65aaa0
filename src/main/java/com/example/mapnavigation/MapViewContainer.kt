/*
 * Shows a mapsforge map inside Compose and keeps its overlay layers in step with the app's state.
 * The composable creates one MapView and one overlay holder for its whole lifetime. Whenever the
 * map type or map file changes, it reloads the base map on a background thread. After every
 * recomposition it hands all current values to the holder's sync, which touches only the layers
 * whose input changed and then asks for a single redraw. Zoom changes come back through an
 * observer into a Compose state, so zooming recomposes and re-syncs the precision overlays. On
 * leaving the composition the observer is removed first, and then the holder releases the map, its
 * layers and its shared bitmaps.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap as AndroidBitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color
import android.graphics.Paint as AndroidPaint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Paint
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline

// The crosshair and the 10 cm / 50 cm / 1 m circles show from this zoom level up.
private const val PRECISION_ZOOM = 19

// Zoom the map opens at; addMapLayers moves it to 17 when an offline map has a start position.
private const val START_ZOOM: Byte = 16

// Highest zoom the user can reach, deep enough for the 10 cm circle to be seen.
private const val MAX_ZOOM: Byte = 24

// Half length of each crosshair arm in metres.
private const val CROSSHAIR_HALF_LENGTH_M = 2.0

/**
 * The map: a mapsforge MapView with the base layer (offline file or online tiles) and every
 * overlay of the app. GPS positions and the user's own data (tracks, POIs, drawings, user polygons)
 * are moved by mapOffsetX/mapOffsetY metres; DXF and reference geometry are drawn as given.
 * A tap on the map is reported through onMapTap with the tapped map coordinate.
 */
@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri?,
    themeUri: Uri?,
    mapType: MapType,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrack: List<LatLong>,
    currentTrack: List<LatLong>,
    poiList: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    lastKnownBearing: Float,
    mapOffsetX: Float,
    mapOffsetY: Float,
    isExploring: Boolean,
    exploreLocation: LatLong?,
    onMapTap: (LatLong) -> Unit,
    referenceLines: List<StyledPolyline>,
    referencePolygons: List<StyledPolygon>,
    dxfLines: List<List<LatLong>>,
    dxfPolygons: List<List<LatLong>>,
    polylinePoints: List<LatLong>,
    polygonPoints: List<LatLong>,
    userPolygons: List<List<LatLong>>,
    cursorShape: CursorShape,
) {
    val context = LocalContext.current

    // AndroidGraphicFactory is created by MainActivity.onCreate before any MapView exists.
    val mapView = remember {
        // Built once and reused across recompositions; the AndroidView factory at the end returns
        // this same instance, so the view and everything attached to it live as long as this call
        // site stays in the composition.
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(false)
            mapScaleBar.isVisible = true
            setZoomLevelMin(0.toByte())
            setZoomLevelMax(MAX_ZOOM)
            // Passing false sets the zoom without animation, so the map opens directly at
            // START_ZOOM.
            model.mapViewPosition.setZoomLevel(START_ZOOM, false)
        }
    }

    // The tap layer always calls the latest lambda, even though it is created only once.
    val latestOnMapTap = rememberUpdatedState(onMapTap)
    // The holder adds its fixed layers to this map in its constructor, so it is keyed on mapView
    // and built once together with it.
    val overlays = remember(mapView) { MapViewContainerOverlays(context, mapView, latestOnMapTap) }

    // Seeded from the view's own zoom level; because it is read during composition below, each
    // value the observer writes triggers a recomposition and a fresh sync with the new zoom.
    val currentZoom = remember(mapView) { mutableStateOf(mapView.model.mapViewPosition.zoomLevel.toInt()) }

    // Declared before the observer effect, so it is disposed after the observer is removed.
    DisposableEffect(Unit) {
        onDispose {
            // release ends with destroyAll on the MapView, so nothing may use mapView after this
            // runs.
            overlays.release()
        }
    }

    // 줌 변경을 Compose 상태로 반영한다
    DisposableEffect(mapView) {
        // The observer writes each new zoom level into currentZoom; it is registered and
        // unregistered by this effect, keyed on the same mapView.
        val observer = MapViewContainerObserver(mapView, currentZoom)
        mapView.model.mapViewPosition.addObserver(observer)
        // As the lambda's last expression this object is the effect's dispose result; it runs when
        // mapView changes or the call leaves the composition.
        MapViewObserverDisposable(mapView, observer)
    }

    // 지도 종류나 파일이 바뀌면 기존 베이스 레이어를 치우고 새로 불러온다
    LaunchedEffect(mapType, mapUri, themeUri) {
        // Runs on the composition's thread before the switch to IO, so the old tile layers are
        // paused, removed and destroyed before a new base is loaded; a key change cancels a load
        // still in progress and starts over.
        overlays.removeBaseLayers()
        withContext(Dispatchers.IO) {
            // The fixed layers and the group lists are passed in so the loader can place the base
            // layer beneath them and keep the overlay order described on MapViewContainerOverlays.
            loadMapLayers(
                context, mapView, mapType, mapUri, themeUri,
                overlays.previousTrackPolyline, overlays.recordingTrackPolyline,
                overlays.drawingPolyline, overlays.drawingGuidanceLine, overlays.drawingPolygonGuidanceLineStart,
                overlays.guidanceLine, overlays.precisionCrosshairH, overlays.precisionCrosshairV,
                overlays.cursorMarker, overlays.circle10cm, overlays.circle50cm, overlays.circle1m,
                overlays.poiMarkers, overlays.dxfLinePolylines, overlays.dxfPolygonPolygons,
                overlays.referenceLinePolylines, overlays.referencePolygonPolygons,
                overlays.userPolygonPolygons,
            )
        }
    }

    // GOTOC: each new trigger value centres the map on the (offset) fix, if there is one.
    LaunchedEffect(centerOnGpsTrigger) {
        // Keyed only on the trigger, so it also runs on first composition and uses the location
        // and offsets captured at that moment; a new location on its own never recentres the map.
        val location = currentLocation ?: return@LaunchedEffect
        mapView.setCenter(
            offset(LatLong(location.latitude, location.longitude), mapOffsetX.toDouble(), mapOffsetY.toDouble())
        )
    }

    // Read here in composition, not inside the SideEffect, so that a change of the zoom state is
    // what schedules the recomposition.
    val zoom = currentZoom.value
    // Runs after every recomposition; layers whose input did not change are left alone.
    SideEffect {
        // Every parameter is passed every time; sync decides which layers need work by comparing
        // each input with what it applied last.
        overlays.sync(
            zoom = zoom,
            currentLocation = currentLocation,
            previousTrack = previousTrack,
            currentTrack = currentTrack,
            poiList = poiList,
            destination = destination,
            phoneBearing = phoneBearing,
            lastKnownBearing = lastKnownBearing,
            mapOffsetX = mapOffsetX,
            mapOffsetY = mapOffsetY,
            isExploring = isExploring,
            exploreLocation = exploreLocation,
            referenceLines = referenceLines,
            referencePolygons = referencePolygons,
            dxfLines = dxfLines,
            dxfPolygons = dxfPolygons,
            polylinePoints = polylinePoints,
            polygonPoints = polygonPoints,
            userPolygons = userPolygons,
            cursorShape = cursorShape,
        )
    }

    // No update block is needed, because every change reaches the view through the effects above.
    AndroidView(factory = { mapView }, modifier = modifier)
}

/**
 * Transparent top layer that turns a single tap on the map into onMapTap. Returning true stops
 * mapsforge from offering the tap to the layers below.
 */
private class MapTapLayer(private val onMapTap: State<(LatLong) -> Unit>) : Layer() {
    /**
     * Draws nothing; the layer exists only to receive taps.
     */
    override fun draw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point) {}

    override fun onTap(tapLatLong: LatLong, layerXY: Point?, tapXY: Point): Boolean {
        // Reads the State at tap time, so the callback from the latest composition runs even
        // though the layer was built with the first one.
        onMapTap.value(tapLatLong)
        return true
    }
}

/**
 * Holds every overlay layer of the map and keeps them in step with the composable's values.
 * Layer order is the one of addMapLayers: base, fixed drawing layers, POIs, DXF lines, DXF polygons,
 * reference lines, reference polygons, user polygons; then the explore marker and the tap layer.
 */
private class MapViewContainerOverlays(
    private val context: Context,
    private val mapView: MapView,
    onMapTap: State<(LatLong) -> Unit>,
) {
    /**
     * Every Paint, Polyline and Polygon below is created through this one factory instance.
     */
    private val graphicFactory = AndroidGraphicFactory.INSTANCE
    /**
     * Pixels per dp; all stroke widths, dash lengths and bitmap sizes below are given in dp and
     * multiplied by this, e.g. a 2 dp stroke is 6 px at density 3.
     */
    private val density = context.resources.displayMetrics.density

    // --- Paints ---
    private val dxfLinePaint = strokePaint(Color.rgb(0, 170, 170), 2f)
    /**
     * This paint and the fill below are shared by every DXF polygon layer, just as the line paint
     * above is shared by every DXF line, so a whole group is styled from one place.
     */
    private val dxfPolygonStroke = strokePaint(Color.rgb(0, 170, 170), 2f)
    private val dxfPolygonFill = fillPaint(Color.argb(40, 0, 170, 170))
    /**
     * Shared in the same way by all user polygon layers.
     */
    private val userPolygonStroke = strokePaint(Color.rgb(0, 160, 0), 3f)
    private val userPolygonFill = fillPaint(Color.argb(50, 0, 200, 0))

    // --- Fixed drawing layers (addMapLayers' order) ---
    val previousTrackPolyline = Polyline(strokePaint(Color.rgb(80, 80, 255), 4f), graphicFactory)
    val recordingTrackPolyline = Polyline(strokePaint(Color.RED, 5f), graphicFactory)
    val drawingPolyline = Polyline(strokePaint(Color.MAGENTA, 4f), graphicFactory)
    /**
     * Dashed 10 dp on and 10 dp off; strokePaint scales the pattern by density just like the
     * width.
     */
    val drawingGuidanceLine = Polyline(strokePaint(Color.MAGENTA, 2f, floatArrayOf(10f, 10f)), graphicFactory)
    val drawingPolygonGuidanceLineStart = Polyline(strokePaint(Color.MAGENTA, 2f, floatArrayOf(10f, 10f)), graphicFactory)
    /**
     * Dashed 15 dp on and 10 dp off, green, which sets it apart from the magenta drawing guides.
     */
    val guidanceLine = Polyline(strokePaint(Color.rgb(0, 200, 0), 3f, floatArrayOf(15f, 10f)), graphicFactory)
    val precisionCrosshairH = Polyline(strokePaint(Color.BLACK, 2f), graphicFactory)
    val precisionCrosshairV = Polyline(strokePaint(Color.BLACK, 2f), graphicFactory)
    /**
     * Starts with the dot at bearing 0, the same pair cursorKey starts with, so a first sync with
     * that shape and bearing keeps this bitmap instead of drawing a new one.
     */
    val cursorMarker = Marker(LatLong(0.0, 0.0), createCursorBitmap(CursorShape.DOT, 0), 0, 0)
    /**
     * mapsforge circles take their radius in metres, so these rings keep their real size at every
     * zoom; they have a stroke and no fill.
     */
    val circle10cm = Circle(LatLong(0.0, 0.0), 0.1f, null, strokePaint(Color.RED, 2f))
    val circle50cm = Circle(LatLong(0.0, 0.0), 0.5f, null, strokePaint(Color.rgb(255, 140, 0), 2f))
    val circle1m = Circle(LatLong(0.0, 0.0), 1f, null, strokePaint(Color.BLUE, 2f))

    // --- List-driven overlays, one layer per list entry ---
    val poiMarkers = mutableListOf<Marker>()
    val dxfLinePolylines = mutableListOf<Polyline>()
    val dxfPolygonPolygons = mutableListOf<Polygon>()
    val referenceLinePolylines = mutableListOf<Polyline>()
    val referencePolygonPolygons = mutableListOf<Polygon>()
    val userPolygonPolygons = mutableListOf<Polygon>()
    /**
     * Each list's position here is the groupIndex passed to resizeGroup (0 for POIs up to 5 for
     * user polygons), which is also their bottom-to-top order on the map.
     */
    private val overlayGroups: List<List<Layer>> = listOf(
        poiMarkers, dxfLinePolylines, dxfPolygonPolygons,
        referenceLinePolylines, referencePolygonPolygons, userPolygonPolygons
    )

    // --- Topmost layers ---
    private val exploreMarker = Marker(LatLong(0.0, 0.0), createExploreBitmap(), 0, 0)
    /**
     * Added last in init, so it lies above every other layer and is offered each tap first.
     */
    private val tapLayer = MapTapLayer(onMapTap)

    // POI markers share these two bitmaps; each marker holds one reference, this class one more.
    private val poiBitmap = createPoiBitmap(false)
    /**
     * Each of the two shared bitmaps keeps the reference this class holds until release drops it.
     */
    private val destinationBitmap = createPoiBitmap(true)

    // What the cursor bitmap was last drawn for: shape and whole-degree bearing.
    private var cursorKey: Pair<CursorShape, Int> = CursorShape.DOT to 0

    // Last input per overlay group, so unchanged (possibly large) lists are not copied again.
    private val lastInputs = HashMap<String, Any?>()

    init {
        // Markers, circles and the crosshair stay hidden until there is a fix.
        listOf(cursorMarker, circle10cm, circle50cm, circle1m, precisionCrosshairH, precisionCrosshairV, exploreMarker)
            .forEach { it.setVisible(false, false) }
        // The fixed layers go in now, in addMapLayers' order, so overlays and taps work before
        // (or without) a base layer; addMapLayers later puts the base at index 0 and skips these.
        val layers = mapView.layerManager.layers
        // Added in this order with redraw off, which leaves circle1m directly below exploreMarker;
        // resizeGroup anchors new group layers above circle1m, so every list-driven layer lands
        // between the circles and the explore marker.
        listOf(
            previousTrackPolyline, recordingTrackPolyline,
            drawingPolyline, drawingGuidanceLine, drawingPolygonGuidanceLineStart,
            guidanceLine, precisionCrosshairH, precisionCrosshairV,
            cursorMarker, circle10cm, circle50cm, circle1m,
            exploreMarker, tapLayer
        ).forEach { layers.add(it, false) }
    }

    /**
     * Removes the current base layers (the TileLayers at the bottom) before a new one is loaded.
     */
    fun removeBaseLayers() {
        val layers = mapView.layerManager.layers
        // filterIsInstance first builds a separate list, so removing from the map's layers inside
        // the loop does not disturb the iteration; only tile layers are touched and every overlay
        // stays in place.
        layers.filterIsInstance<TileLayer<*>>().forEach { layer ->
            // 다운로드 레이어는 스레드를 먼저 멈춘다
            if (layer is TileDownloadLayer) layer.onPause()
            layers.remove(layer, false)
            // The layer is removed with redraw off before it and its tile cache are destroyed, and
            // the single redraw below repaints the map without it.
            layer.onDestroy()
            layer.tileCache.destroy()
        }
        mapView.layerManager.redrawLayers()
    }

    fun sync(
        zoom: Int,
        currentLocation: Location?,
        previousTrack: List<LatLong>,
        currentTrack: List<LatLong>,
        poiList: List<PoiPoint>,
        destination: PoiPoint?,
        phoneBearing: Float,
        lastKnownBearing: Float,
        mapOffsetX: Float,
        mapOffsetY: Float,
        isExploring: Boolean,
        exploreLocation: LatLong?,
        referenceLines: List<StyledPolyline>,
        referencePolygons: List<StyledPolygon>,
        dxfLines: List<List<LatLong>>,
        dxfPolygons: List<List<LatLong>>,
        polylinePoints: List<LatLong>,
        polygonPoints: List<LatLong>,
        userPolygons: List<List<LatLong>>,
        cursorShape: CursorShape,
    ) {
        // Set by every step that altered a layer; the map is redrawn once at the end, and only
        // when this is true.
        var changed = false
        val ox = mapOffsetX.toDouble()
        val oy = mapOffsetY.toDouble()
        // With both offsets zero every point passes through unchanged, which saves one offset call
        // per point on long tracks.
        val shift: (LatLong) -> LatLong = { if (ox == 0.0 && oy == 0.0) it else offset(it, ox, oy) }
        // The shifted GPS position used by every position-bound overlay; null without a location,
        // which hides the cursor and empties all guidance lines.
        val fix = currentLocation?.let { shift(LatLong(it.latitude, it.longitude)) }

        // --- Tracks ---
        if (isNew("previousTrack", listOf(previousTrack, ox, oy))) {
            // The offsets are part of the compared value, so changing mapOffsetX or mapOffsetY
            // moves the track even when its points stay the same.
            previousTrackPolyline.setPoints(previousTrack.map(shift)); changed = true
        }
        if (isNew("currentTrack", listOf(currentTrack, ox, oy))) {
            recordingTrackPolyline.setPoints(currentTrack.map(shift)); changed = true
        }

        // --- Drawing: the polyline being drawn, or else the open outline of the polygon being drawn ---
        val drawnPoints = polylinePoints.ifEmpty { polygonPoints }
        // The key covers whichever list was chosen plus the offsets, so switching from polyline to
        // polygon points, or moving the offset, both redraw it.
        if (isNew("drawing", listOf(drawnPoints, ox, oy))) {
            drawingPolyline.setPoints(drawnPoints.map(shift)); changed = true
        }
        // 마지막으로 찍은 점 → 현재 위치
        changed = drawingGuidanceLine.syncPoints(
            if (fix != null && drawnPoints.isNotEmpty()) listOf(shift(drawnPoints.last()), fix) else emptyList()
        ) || changed
        // 현재 위치 → 그리는 중인 폴리곤의 첫 점
        changed = drawingPolygonGuidanceLineStart.syncPoints(
            if (fix != null && polygonPoints.isNotEmpty()) listOf(fix, shift(polygonPoints.first())) else emptyList()
        ) || changed

        // --- Guidance line to the destination ---
        val destinationLatLong = destination?.let { shift(LatLong(it.location.latitude, it.location.longitude)) }
        // An empty list clears the line without hiding its layer; both ends are in the same
        // shifted frame as the cursor.
        changed = guidanceLine.syncPoints(
            if (fix != null && destinationLatLong != null) listOf(fix, destinationLatLong) else emptyList()
        ) || changed

        // --- Cursor, crosshair and circles around the fix ---
        val precise = fix != null && zoom >= PRECISION_ZOOM
        // Crosshair and circles follow the position even below PRECISION_ZOOM, where they stay
        // hidden, so they are already in place when the user zooms in.
        if (fix != null) {
            // Each arm reaches CROSSHAIR_HALF_LENGTH_M metres to either side of the position, 4 m
            // in all; this one varies only the x offset, the vertical one only the y offset.
            changed = precisionCrosshairH.syncPoints(
                listOf(offset(fix, -CROSSHAIR_HALF_LENGTH_M, 0.0), offset(fix, CROSSHAIR_HALF_LENGTH_M, 0.0))
            ) || changed
            changed = precisionCrosshairV.syncPoints(
                listOf(offset(fix, 0.0, -CROSSHAIR_HALF_LENGTH_M), offset(fix, 0.0, CROSSHAIR_HALF_LENGTH_M))
            ) || changed
            // Compared by value, so an unchanged position sets no flag and causes no redraw.
            if (cursorMarker.latLong != fix) { cursorMarker.latLong = fix; changed = true }
            listOf(circle10cm, circle50cm, circle1m).forEach { circle ->
                if (circle.position != fix) { circle.setLatLong(fix); changed = true }
            }
        }
        // The call stays on the left of || so it always runs even when changed is already true.
        // The cursor needs only a position; the crosshair and circles also need zoom ≥
        // PRECISION_ZOOM, e.g. at zoom 18 only the cursor shows, at 19 all six.
        changed = setVisible(cursorMarker, fix != null) || changed
        listOf(precisionCrosshairH, precisionCrosshairV, circle10cm, circle50cm, circle1m).forEach {
            changed = setVisible(it, precise) || changed
        }
        // 회전 센서가 없으면(0f) GPS 진행 방향을 쓴다
        val bearing = if (!cursorShape.rotates) 0 else {
            // Shapes that do not rotate always use bearing 0. Otherwise the value is rounded and
            // wrapped into 0..359: -30.4 rounds to -30, and (-30 % 360 + 360) % 360 = 330; 725
            // gives 5.
            val degrees = if (phoneBearing != 0f) phoneBearing else lastKnownBearing
            ((degrees.roundToInt() % 360) + 360) % 360
        }
        // The bitmap is drawn anew only when the shape or the whole-degree bearing changes, so
        // sensor jitter below half a degree creates no new bitmaps.
        if (cursorKey != (cursorShape to bearing)) {
            cursorKey = cursorShape to bearing
            // setBitmap releases the previous cursor bitmap.
            cursorMarker.bitmap = createCursorBitmap(cursorShape, bearing)
            changed = true
        }

        // --- POIs (the destination's marker is drawn differently) ---
        if (isNew("poi", listOf(poiList, destination, ox, oy))) {
            resizeGroup(poiMarkers, poiList.size, 0) {
                // New markers start on the plain POI bitmap, so its count rises by one for the
                // reference the marker will hold.
                poiBitmap.incrementRefCount()
                Marker(LatLong(0.0, 0.0), poiBitmap, 0, 0)
            }
            // Markers are reused by index; after resizeGroup there is exactly one per POI, and the
            // i-th marker shows the i-th POI.
            poiList.forEachIndexed { i, poi ->
                val marker = poiMarkers[i]
                marker.latLong = shift(LatLong(poi.location.latitude, poi.location.longitude))
                // destination is in the compared key, so choosing another destination re-runs this
                // loop and swaps the two markers' bitmaps.
                val wanted = if (poi == destination) destinationBitmap else poiBitmap
                if (marker.bitmap !== wanted) {
                    // The count is raised before assignment because the marker's setter releases
                    // the bitmap it held, which may be the other shared one.
                    wanted.incrementRefCount()
                    marker.bitmap = wanted
                }
            }
            changed = true
        }

        // --- DXF geometry (file coordinates, no offset) ---
        if (isNew("dxfLines", dxfLines)) {
            // Index 1 puts new DXF line layers above the POIs; the DXF lists are compared
            // directly, as they take no offset.
            resizeGroup(dxfLinePolylines, dxfLines.size, 1) { Polyline(dxfLinePaint, graphicFactory) }
            dxfLines.forEachIndexed { i, points -> dxfLinePolylines[i].setPoints(points) }
            changed = true
        }
        if (isNew("dxfPolygons", dxfPolygons)) {
            resizeGroup(dxfPolygonPolygons, dxfPolygons.size, 2) { Polygon(dxfPolygonFill, dxfPolygonStroke, graphicFactory) }
            dxfPolygons.forEachIndexed { i, points -> dxfPolygonPolygons[i].setPoints(points) }
            changed = true
        }

        // --- Reference geometry, each in its own style (file coordinates, no offset) ---
        if (isNew("referenceLines", referenceLines)) {
            // The black 1 dp paint is only a starting value; the loop below gives every polyline
            // its own paint on each update.
            resizeGroup(referenceLinePolylines, referenceLines.size, 3) { Polyline(strokePaint(Color.BLACK, 1f), graphicFactory) }
            referenceLines.forEachIndexed { i, line ->
                val polyline = referenceLinePolylines[i]
                // A new paint for each entry whenever the list changes, since every reference line
                // carries its own colour and width.
                polyline.paintStroke = strokePaint(line.color, line.strokeWidth)
                polyline.setPoints(line.points)
            }
            changed = true
        }
        if (isNew("referencePolygons", referencePolygons)) {
            // The transparent fill and black stroke are likewise replaced right away by each
            // entry's own paints.
            resizeGroup(referencePolygonPolygons, referencePolygons.size, 4) {
                Polygon(fillPaint(Color.TRANSPARENT), strokePaint(Color.BLACK, 1f), graphicFactory)
            }
            referencePolygons.forEachIndexed { i, styled ->
                val polygon = referencePolygonPolygons[i]
                polygon.paintFill = fillPaint(styled.fillColor)
                polygon.paintStroke = strokePaint(styled.strokeColor, styled.strokeWidth)
                polygon.setPoints(styled.points)
            }
            changed = true
        }

        // --- User polygons ---
        if (isNew("userPolygons", listOf(userPolygons, ox, oy))) {
            // Index 5 is the topmost group, so user polygons are drawn over all file geometry.
            resizeGroup(userPolygonPolygons, userPolygons.size, 5) { Polygon(userPolygonFill, userPolygonStroke, graphicFactory) }
            // Points go through shift like the tracks, unlike DXF and reference geometry.
            userPolygons.forEachIndexed { i, points -> userPolygonPolygons[i].setPoints(points.map(shift)) }
            changed = true
        }

        // --- Explored point (a map coordinate, no offset) ---
        val explored = if (isExploring) exploreLocation else null
        // The marker is moved only while a point is being explored and differs from its position;
        // when hidden it keeps its last position.
        if (explored != null && exploreMarker.latLong != explored) { exploreMarker.latLong = explored; changed = true }
        changed = setVisible(exploreMarker, explored != null) || changed

        // Every layer change above was made with redraw off, so this one call repaints them all;
        // with no change nothing is redrawn.
        if (changed) mapView.layerManager.redrawLayers()
    }

    /**
     * Destroys the map and every layer; layers not in the map at that moment are destroyed here.
     */
    fun release() {
        // Layers still in the map are destroyed by destroyAll below; only those no longer in it
        // are destroyed here, so each is destroyed once.
        val layers = mapView.layerManager.layers
        (overlayGroups.flatten() + listOf(cursorMarker, exploreMarker))
            .filterNot { layers.contains(it) }
            .forEach { it.onDestroy() }
        mapView.destroyAll()
        // Drops this class's own reference to each shared POI bitmap after the markers have been
        // destroyed.
        poiBitmap.decrementRefCount()
        destinationBitmap.decrementRefCount()
    }

    /** Returns true (and remembers the value) when [value] differs from the last one under [key]. */
    private fun isNew(key: String, value: Any?): Boolean {
        // containsKey makes the first call for a key return true even when the value is null,
        // which lastInputs[key] would also return for a missing key; e.g. a first destination of
        // null still counts as new.
        if (lastInputs.containsKey(key) && lastInputs[key] == value) return false
        // The caller's object itself is stored, and the next call compares against it with equals,
        // so lists are compared by content.
        lastInputs[key] = value
        return true
    }

    /**
     * Grows or shrinks one overlay group to [size] layers. New layers go right above the last layer
     * of this group or of a group below it (or above circle1m), so the group order never changes.
     */
    private fun <L : Layer> resizeGroup(group: MutableList<L>, size: Int, groupIndex: Int, create: () -> L) {
        val layers = mapView.layerManager.layers
        // Shrinking takes layers off the end of the group, removing each from the map before
        // destroying it.
        while (group.size > size) {
            val layer = group.removeAt(group.size - 1)
            layers.remove(layer, false)
            layer.onDestroy()
        }
        while (group.size < size) {
            // Example: growing the DXF polygon group (index 2) while it and the DXF line group are
            // empty but POI markers exist anchors on the last POI marker; with groups 0 to 2 all
            // empty the anchor is circle1m. Each new layer becomes its group's last, so the next
            // one goes above it and list order is kept.
            val anchor: Layer = (groupIndex downTo 0).firstNotNullOfOrNull { overlayGroups[it].lastOrNull() } ?: circle1m
            val layer = create()
            // Inserted with redraw off; sync redraws once at its end.
            layers.add(layers.indexOf(anchor) + 1, layer, false)
            group.add(layer)
        }
    }

    private fun setVisible(layer: Layer, visible: Boolean): Boolean {
        // The result tells the caller whether anything changed, so it can fold into the single
        // redraw; the layer itself is set without redraw.
        if (layer.isVisible == visible) return false
        layer.setVisible(visible, false)
        return true
    }

    private fun Polyline.syncPoints(points: List<LatLong>): Boolean {
        // Compared by content with the polyline's current points, so an equal list causes no
        // setPoints and no redraw; an empty list clears the line.
        if (latLongs == points) return false
        setPoints(points)
        return true
    }

    private fun strokePaint(color: Int, width: Float, dash: FloatArray? = null): Paint =
        graphicFactory.createPaint().apply {
            setColor(color)
            setStrokeWidth(width * density)
            setStyle(Style.STROKE)
            // Dash lengths alternate on and off and are scaled one by one: [10, 10] at density
            // 2.75 becomes [27.5, 27.5] px.
            if (dash != null) setDashPathEffect(FloatArray(dash.size) { dash[it] * density })
        }

    private fun fillPaint(color: Int): Paint =
        graphicFactory.createPaint().apply {
            setColor(color)
            setStyle(Style.FILL)
        }

    /**
     * Wraps the Android bitmap in a drawable so mapsforge's converter can turn it into the Bitmap
     * type its markers take.
     */
    private fun toMapsforgeBitmap(bitmap: AndroidBitmap): Bitmap =
        AndroidGraphicFactory.convertToBitmap(BitmapDrawable(context.resources, bitmap))

    /**
     * Draws the cursor pointing north, turned clockwise by [bearing] degrees around its centre.
     */
    private fun createCursorBitmap(shape: CursorShape, bearing: Int): Bitmap {
        // A square of 32 dp: at density 3 that is 96 px with centre c = 48.
        val size = (32 * density).roundToInt()
        val c = size / 2f
        val s = size.toFloat()
        val bitmap = AndroidBitmap.createBitmap(size, size, AndroidBitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        // Rotated before anything is drawn, so each shape below is drawn pointing up and comes out
        // turned clockwise by bearing about the centre.
        canvas.rotate(bearing.toFloat(), c, c)
        val fill = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply { style = AndroidPaint.Style.FILL }
        // Each shape is filled first and then traced with this white outline, so it stands out on
        // any map colour.
        val outline = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            style = AndroidPaint.Style.STROKE
            color = Color.WHITE
            strokeWidth = 2 * density
            strokeJoin = AndroidPaint.Join.ROUND
        }
        when (shape) {
            CursorShape.DOT -> {
                fill.color = Color.rgb(30, 110, 255)
                // Radius is a quarter of the side, 24 px on a 96 px bitmap.
                canvas.drawCircle(c, c, s * 0.25f, fill)
                canvas.drawCircle(c, c, s * 0.25f, outline)
            }
            CursorShape.TRIANGLE -> {
                val path = Path().apply {
                    // Tip at 0.42 of the side above the centre (7.68 px from the top at 96 px),
                    // base corners 0.3 to each side and below; the tip marks the heading.
                    moveTo(c, c - s * 0.42f)
                    lineTo(c + s * 0.3f, c + s * 0.3f)
                    lineTo(c - s * 0.3f, c + s * 0.3f)
                    close()
                }
                fill.color = Color.RED
                canvas.drawPath(path, fill)
                canvas.drawPath(path, outline)
            }
            CursorShape.ARROW -> {
                val path = Path().apply {
                    // Same tip as the triangle, with a notch: two tails at 0.36 below the centre
                    // and the back edge meeting at 0.18 between them.
                    moveTo(c, c - s * 0.42f)
                    lineTo(c + s * 0.3f, c + s * 0.36f)
                    lineTo(c, c + s * 0.18f)
                    lineTo(c - s * 0.3f, c + s * 0.36f)
                    close()
                }
                fill.color = Color.rgb(30, 110, 255)
                canvas.drawPath(path, fill)
                canvas.drawPath(path, outline)
            }
            CursorShape.CROSS -> {
                val line = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
                    style = AndroidPaint.Style.STROKE
                    strokeCap = AndroidPaint.Cap.ROUND
                }
                // 흰 테두리 위에 빨간 십자
                line.color = Color.WHITE; line.strokeWidth = 6 * density
                // Both lines span 10 % to 90 % of the side through the centre; the wide white pass
                // comes first so the narrower red pass lies on top.
                canvas.drawLine(c, s * 0.1f, c, s * 0.9f, line)
                canvas.drawLine(s * 0.1f, c, s * 0.9f, c, line)
                line.color = Color.RED; line.strokeWidth = 3 * density
                canvas.drawLine(c, s * 0.1f, c, s * 0.9f, line)
                canvas.drawLine(s * 0.1f, c, s * 0.9f, c, line)
            }
        }
        return toMapsforgeBitmap(bitmap)
    }

    /** A POI dot; the destination gets a larger red ring around a red dot. */
    private fun createPoiBitmap(isDestination: Boolean): Bitmap {
        // 28 dp for the destination, 18 dp for a plain POI, i.e. 84 px and 54 px at density 3.
        val size = ((if (isDestination) 28 else 18) * density).roundToInt()
        val c = size / 2f
        val bitmap = AndroidBitmap.createBitmap(size, size, AndroidBitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        val paint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG)
        if (isDestination) {
            paint.style = AndroidPaint.Style.STROKE
            paint.strokeWidth = 3 * density
            paint.color = Color.RED
            // The ring is inset by 2 dp because the 3 dp stroke reaches half its width beyond the
            // circle, which keeps it inside the bitmap.
            canvas.drawCircle(c, c, c - 2 * density, paint)
            paint.style = AndroidPaint.Style.FILL
            // The centre dot's radius is 0.4 of the half size, 5.6 dp on the 28 dp bitmap.
            canvas.drawCircle(c, c, c * 0.4f, paint)
        } else {
            paint.style = AndroidPaint.Style.FILL
            paint.color = Color.rgb(255, 165, 0)
            // Fill and outline share a radius inset by 1.5 dp, so the 1.5 dp outline, reaching
            // 0.75 dp outward, stays inside the edge.
            canvas.drawCircle(c, c, c - 1.5f * density, paint)
            paint.style = AndroidPaint.Style.STROKE
            paint.strokeWidth = 1.5f * density
            paint.color = Color.rgb(90, 50, 0)
            canvas.drawCircle(c, c, c - 1.5f * density, paint)
        }
        return toMapsforgeBitmap(bitmap)
    }

    /** The small ring shown at the explored (tapped) point. */
    private fun createExploreBitmap(): Bitmap {
        // A square of 20 dp, 60 px at density 3.
        val size = (20 * density).roundToInt()
        val c = size / 2f
        val bitmap = AndroidBitmap.createBitmap(size, size, AndroidBitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(bitmap)
        val paint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
            style = AndroidPaint.Style.STROKE
            strokeWidth = 3 * density
            color = Color.MAGENTA
        }
        // The outer ring is inset by 2 dp like the destination ring, and a dot of radius 2 dp
        // marks the exact point.
        canvas.drawCircle(c, c, c - 2 * density, paint)
        paint.style = AndroidPaint.Style.FILL
        canvas.drawCircle(c, c, 2 * density, paint)
        return toMapsforgeBitmap(bitmap)
    }
}
