/*
 * Checks how the activity fills mapsforge's MapView: an offline map as the base with track and POI
 * overlays above it, the tile URL of a download source, and tap-to-explore with the return to the
 * fix. The MapView is found by walking the view tree. The base layer appears only after a state
 * change is processed, so awaitBase polls layer 0 while idling the main looper. Robolectric draws
 * no classic views, so the tap test renders frames itself before it sends touches.
 */
package com.example.mapnavigation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.TileSource
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MapTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    /**
     * The accuracy of 3 m and the fixed time give the fix what the screens show without a
     * receiver.
     */
    private val seoul = Location("gps").apply { latitude = 37.5665; longitude = 126.978; accuracy = 3f; time = 1000L }

    private fun mapView(v: View = compose.activity.window.decorView): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Layer 0 is the base; each poll idles the main looper so that posted layer changes run, for
     * up to 15 s.
     */
    private fun awaitBase(mv: MapView, test: (Any) -> Boolean) =
        compose.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idle(); test(mv.layerManager.layers.get(0)) }

    @Test
    fun offlineMapIsTheBaseLayerUnderTrackAndPoiOverlays() {
        val a = compose.activity
        val mapFile = File(a.cacheDir, "tiny.map")
        // The resource is copied to the cache directory so the map can be set as a file Uri.
        javaClass.getResourceAsStream("/map/tiny.map")!!.use { input -> mapFile.outputStream().use { input.copyTo(it) } }
        // Differs from seoul only in latitude, and serves as both the track end and the POI.
        val second = Location(seoul).apply { latitude = 37.567 }
        compose.runOnUiThread {
            a.mapUri.value = Uri.fromFile(mapFile)
            a.previousTrack.value = listOf(seoul, second)
            a.poiList.value = listOf(PoiPoint(second, "기준점", 1))
        }
        compose.onNodeWithText("지도를 선택해주세요.").assertDoesNotExist()
        val mv = mapView()!!
        awaitBase(mv) { it is TileRendererLayer }
        val layers = mv.layerManager.layers
        // Exactly one tile layer, so the base is not added twice.
        assertEquals(1, layers.count { it is TileLayer<*> })
        // The previous track is the first overlay above the base, as addMapLayers orders them.
        assertEquals(2, (layers.get(1) as Polyline).latLongs.size)
        assertTrue(layers.any { it is Marker && it.latLong.latitude == 37.567 })
        // The map file's start position centres the map.
        assertEquals(37.5665, mv.model.mapViewPosition.center.latitude, 1e-3)
    }

    @Test
    fun googleSatelliteDownloadsTilesFromItsUrl() {
        compose.runOnUiThread { compose.activity.mapType.value = MapType.GOOGLE_SATELLITE }
        compose.waitForIdle()
        val mv = mapView()!!
        awaitBase(mv) { it is TileDownloadLayer }
        // tileSource is private in TileDownloadLayer, so it is read by reflection.
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource")
            .apply { isAccessible = true }.get(mv.layerManager.layers.get(0)) as TileSource
        // The source fills the tile's x, y and zoom into its URL; the expected string fixes the
        // host and the layer parameter too.
        assertEquals(
            "https://mt1.google.com/vt/lyrs=s&x=27941&y=12689&z=15",
            source.getTileUrl(Tile(27941, 12689, 15.toByte(), 256)).toString()
        )
    }

    @Test
    fun tapExploresThePointAndGotocCentresOnTheFix() {
        val a = compose.activity
        compose.runOnUiThread {
            a.mapType.value = MapType.VWORLD_STREET
            a.currentLocation.value = seoul
        }
        compose.waitForIdle()
        val mv = mapView()!!
        awaitBase(mv) { it is TileDownloadLayer }
        // Moved away from the fix, so pressing Current later has a visible change to make.
        compose.runOnUiThread { mv.model.mapViewPosition.setCenter(org.mapsforge.core.model.LatLong(37.57, 126.98)) }
        // Robolectric draws no classic View by itself, and mapsforge maps taps through the shown frame.
        val canvas = Canvas(Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888))
        // Draws into an offscreen bitmap until the frame buffer shows the current centre, so the
        // tap's pixel maps to that position. The sleep gives the renderer time between polls.
        compose.waitUntil(15000) {
            Thread.sleep(50)
            var shown = false
            compose.runOnUiThread {
                mv.draw(canvas)
                shown = mv.model.frameBufferModel.mapPosition == mv.model.mapViewPosition.mapPosition
            }
            shown
        }
        compose.runOnUiThread {
            val t0 = SystemClock.uptimeMillis()
            // A press and release 50 ms apart at the view's centre, so the tapped point should be
            // about the centre, 37.57.
            mv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, mv.width / 2f, mv.height / 2f, 0))
            mv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_UP, mv.width / 2f, mv.height / 2f, 0))
        }
        // Advances the main-looper clock by a second so that delayed tap handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()

        val tapped = a.exploreLocation.value!!
        assertEquals(37.57, tapped.latitude, 1e-4)
        // The explored point is shown in EPSG:5186 with three decimals, and the project label is
        // hidden while exploring.
        val xy = transformCoordinates(Location("").apply { latitude = tapped.latitude; longitude = tapped.longitude }, "5186")!!
        compose.onNodeWithText(String.format(Locale.US, "X: %.3f,\nY: %.3f", xy.x, xy.y)).assertExists()
        compose.onNodeWithText("프로젝트:", substring = true).assertDoesNotExist()
        // "+" then adds the explored point, not the fix.
        compose.onNodeWithContentDescription("Add POI").performClick()
        compose.onNodeWithText("추가").performClick()
        // The provider "explored" marks that the POI came from the tapped point.
        assertEquals("explored", a.poiList.value.single().location.provider)
        assertEquals(tapped.latitude, a.poiList.value.single().location.latitude, 1e-9)

        // Current ends exploring, brings the project label back and recentres on the fix.
        compose.onNodeWithContentDescription("Current").performClick()
        compose.waitForIdle()
        assertFalse(a.isExploring.value)
        compose.onNodeWithText("프로젝트:", substring = true).assertExists()
        assertEquals(37.5665, mv.model.mapViewPosition.center.latitude, 1e-6)
    }
}
