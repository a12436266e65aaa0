/*
 * Drives the app's file menus end to end under Robolectric and the Compose test rule. Each job
 * runs the same way: menu opens a bottom-bar entry, the app starts a system picker, and pick
 * answers it with a file made in the temporary folder. The test then checks the toast, the
 * on-screen counters or the activity's state holders. A job's helpers must run in that order,
 * because pick consumes the picker start that menu caused. toast is used where the result can
 * arrive after pick returns. The rule chain rebuilds the activity and folder for every test, so no
 * state is shared between tests.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The fixed time of 1000 ms keeps anything written from these fixes the same on every run.
 */
private fun loc(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon; time = 1000L }

/** The file jobs (OPN, LOA, SAV, OPF) driven from the bottom menu, with the pickers answered by files made here. */
@RunWith(AndroidJUnit4::class)
class FileJobsTest {
    /**
     * Not annotated itself: it takes effect only through the chain below, so it starts after
     * permissions and the folder exist.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    /**
     * Outer to inner: permissions are granted before anything else, the folder exists before the
     * activity launches, and teardown runs in reverse.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(tmp).around(compose)

    /**
     * A getter, not a stored value: after scenario.recreate, compose.activity is the new instance,
     * and app follows it.
     */
    private val app get() = compose.activity

    /**
     * An empty text writes nothing, so the file does not exist until something writes it; save
     * targets stay empty that way, and "missing.dxf" stays absent so reading it fails.
     */
    private fun file(name: String, text: String = "") = File(tmp.root, name).apply { if (text.isNotEmpty()) writeText(text) }

    /**
     * Expands the collapsed bar first when "Show Menu" is present. item is null for buttons such
     * as Load Theme, which start the picker directly.
     */
    private fun menu(description: String, item: String? = null) {
        if (compose.onAllNodesWithText("Show Menu").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Show Menu").performClick()
        compose.onNodeWithContentDescription(description).performClick()
        item?.let {
            // The open menu is a list that may need scrolling on a small screen.
            if (compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty()) compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
            compose.onNodeWithText(it).performClick()
        }
    }

    /** Answers the system picker the app just started, as a user who chose [file]; returns the app's request. */
    private fun pick(file: File): Intent {
        // Removes the pending start from the shadow queue, so each pick answers exactly one
        // picker; if the menu started none, this fails.
        val request = shadowOf(app).nextStartedActivityForResult.intent
        // Clears earlier toasts, so a later latest-toast check can only see what this job
        // produced.
        ShadowToast.reset()
        // A file Uri lets the app read or write the temporary file directly.
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The returned request lets a caller check extras such as the suggested title.
        compose.waitForIdle()
        return request
    }

    /**
     * Each poll first runs all posted main-looper work, such as toasts and state updates;
     * otherwise the condition could never change. It gives up after 20 s.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * A prefix match, because the size and error messages go on with details after the checked
     * text.
     */
    private fun toast(prefix: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    /**
     * Depth-first search of the view tree for the first MapView; null when there is none.
     */
    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }

    @Test
    fun opnOpensGpxDxfAndGeoJson() {
        val fix = loc(37.566, 126.978)
        menu("Open File(s)", "GPX 불러오기")
        pick(file("a.gpx", createFullGpxString(listOf(fix, fix), listOf(PoiPoint(fix, "우물", 3)))))
        assertEquals("GPX 파일을 불러왔습니다.", ShadowToast.getTextOfLatestToast())
        // Two track points and one waypoint from the GPX are shown as the T and P counters.
        compose.onNodeWithText("T:2\nP:1").assertExists()

        // Over 30 MB is refused before reading; an unreadable file shows the DXF error.
        menu("Open File(s)", "DXF 불러오기")
        // 31L shl 20 is 32,505,856 bytes in a sparse file. Divided by 2^20 it gives the 31.0MB in
        // the message.
        pick(file("big.dxf").apply { RandomAccessFile(this, "rw").use { it.setLength(31L shl 20) } })
        toast("DXF 파일 용량이 너무 커서(31.0MB)")
        menu("Open File(s)", "DXF 불러오기")
        pick(file("missing.dxf"))
        toast("DXF 불러오기 오류")
        menu("Open File(s)", "DXF 불러오기")
        // Group code and value pairs: a LINE, a closed LWPOLYLINE (70 = 1) and a POINT, expected
        // to yield one line, one polygon and one point.
        pick(file("a.dxf", listOf(
            "0", "SECTION", "2", "ENTITIES", "0", "LINE", "10", "200000", "20", "600000", "11", "200100", "21", "600000",
            "0", "LWPOLYLINE", "70", "1", "10", "200000", "20", "600000", "10", "200010", "20", "600000", "10", "200010", "20", "600010",
            "0", "POINT", "10", "200000", "20", "600000", "30", "5", "0", "ENDSEC", "0", "EOF"
        ).joinToString("\n")))
        toast("DXF를 불러왔습니다. (선: 1, 면: 1, 점: 1)")
        // The DXF point joins the GPX waypoint (P:2), and the track count stays 2, so loading a
        // DXF adds to the earlier data rather than replacing it.
        compose.onNodeWithText("T:2\nP:2").assertExists()
        // With the app's default coordinate system, (200000, 600000) lands on exactly 38°N 127°E.
        assertEquals(38.0, app.dxfLines.value[0][0].latitude, 1e-9)
        assertEquals(127.0, app.dxfLines.value[0][0].longitude, 1e-9)

        menu("Open File(s)", "GeoJSON 불러오기")
        // Five features: the LineString gives one line and the MultiLineString two. The Polygon
        // gives one polygon and the MultiPolygon two. The Point is not counted.
        pick(file("a.geojson", """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"stroke":"#ff0000","stroke-width":4},"geometry":{"type":"LineString","coordinates":[[127.0,37.5],[127.1,37.6]]}},
            {"type":"Feature","properties":{},"geometry":{"type":"MultiLineString","coordinates":[[[127,37],[127.1,37]],[[127,37.1],[127.1,37.1]]]}},
            {"type":"Feature","properties":{"stroke":"#00ff00","fill":"#800000ff"},"geometry":{"type":"Polygon","coordinates":[
                [[127,37],[127.1,37],[127.1,37.1],[127,37]],[[127.01,37.01],[127.02,37.01],[127.02,37.02],[127.01,37.01]]]}},
            {"type":"Feature","properties":{"fill":"nonsense"},"geometry":{"type":"MultiPolygon","coordinates":[
                [[[128,36],[128.1,36],[128.1,36.1],[128,36]]],[[[129,35],[129.1,35],[129.1,35.1],[129,35]]]]}},
            {"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[127,37]}}]}"""))
        assertEquals("GeoJSON을 불러왔습니다. (선: 3, 면: 3)", ShadowToast.getTextOfLatestToast())
        val lines = app.referenceLines.value
        // "#ff0000" becomes opaque ARGB 0xFFFF0000, and a stroke-width of 4 becomes 4f. GeoJSON's
        // [lon, lat] order is swapped into LatLong(lat, lon).
        assertEquals(StyledPolyline(listOf(LatLong(37.5, 127.0), LatLong(37.6, 127.1)), 0xFFFF0000.toInt(), 4f), lines[0])
        // Lines without a stroke get the default grey 0xFF555555 at width 2.
        assertEquals(listOf(0xFF555555.toInt() to 2f, 0xFF555555.toInt() to 2f), lines.drop(1).map { it.color to it.strokeWidth })
        val polygons = app.referencePolygons.value
        // Only the outer ring is kept, and the hole is dropped. The 8-digit "#800000ff" is read as
        // AARRGGBB, and the missing width defaults to 2.
        assertEquals(StyledPolygon(listOf(LatLong(37.0, 127.0), LatLong(37.0, 127.1), LatLong(37.1, 127.1), LatLong(37.0, 127.0)),
            0xFF00FF00.toInt(), 0x800000FF.toInt(), 2f), polygons[0])
        // Each MultiPolygon member becomes its own polygon, in order.
        assertEquals(listOf(36.0, 35.0), polygons.drop(1).map { it.points[0].latitude })
        // An unparseable fill falls back to the semi-transparent default grey.
        assertEquals(0x66555555, polygons[1].fillColor)
    }

    @Test
    fun mapFileAndLoaThemeAreDrawnAndComeBackAtTheNextStart() {
        // The resource map is copied into the temporary folder so the picker can return it as a
        // file Uri.
        val map = File("src/test/resources/map/tiny.map").copyTo(file("tiny.map"))
        menu("Open File(s)", "오프라인 지도(.map) 열기")
        pick(map)
        // The placeholder asking for a map is gone once a map file is set.
        compose.onNodeWithText("지도를 선택해주세요.").assertDoesNotExist()
        // A distinctive map-background is the only marker needed to tell that rendering uses this
        // theme.
        val theme = file("theme.xml", """<?xml version="1.0" encoding="UTF-8"?>
            <rendertheme xmlns="http://mapsforge.org/renderTheme" version="6" map-background="#FF123456"/>""")
        menu("Load Theme")
        pick(theme)
        // The offline map is drawn from its start position (Seoul) with the picked theme.
        waitFor {
            // renderThemeFuture.get blocks until the theme is parsed. Its background colour proves
            // which theme the tile layer uses.
            val layer = app.window.decorView.mapView()!!.layerManager.layers.filterIsInstance<TileRendererLayer>().firstOrNull()
            layer?.renderThemeFuture?.get()?.mapBackground == 0xFF123456.toInt()
        }
        assertEquals(37.566, app.window.decorView.mapView()!!.model.mapViewPosition.center.latitude, 0.002)

        // Recreation must bring back the map type and both picked Uris, as the assertion below
        // checks.
        compose.activityRule.scenario.recreate()
        assertEquals(listOf(MapType.OFFLINE, Uri.fromFile(map), Uri.fromFile(theme)), listOf(app.mapType.value, app.mapUri.value, app.themeUri.value))
        // Choosing the satellite map after recreation must also survive the next restart.
        menu("Open File(s)", "브이월드 위성지도")
        compose.activityRule.scenario.recreate()
        assertEquals(MapType.VWORLD_SATELLITE, app.mapType.value)
    }

    @Test
    fun savWritesGpxPoisAndDxf() {
        val a = loc(38.0, 127.0)
        val b = loc(38.001, 127.001)
        // The state holders drive composition, so they are set on the UI thread.
        compose.runOnUiThread {
            app.previousTrack.value = listOf(a)
            app.recordingTrack.value = listOf(b)
            app.userPolygons.value = listOf(listOf(a, b, loc(38.0, 127.001)))
            app.poiList.value = listOf(PoiPoint(a, "기준점, \"1\"", 2))
        }
        menu("Save File(s)", "2. GPX 내보내기")
        val gpx = file("t.gpx")
        pick(gpx)
        toast("GPX 파일이 저장되었습니다.")
        // Previous track, then recording track, then the polygon closed by repeating its first
        // point: 38.0, 38.001, 38.0, 38.001, 38.0, 38.0.
        assertEquals(listOf(38.0, 38.001, 38.0, 38.001, 38.0, 38.0), parseGpx(gpx.inputStream()).first.map { it.latitude })

        menu("Save File(s)", "3. POI 내보내기")
        // The POI export asks for a format before it starts the picker.
        compose.onNodeWithText("CSV").performClick()
        val csv = file("p.csv")
        pick(csv)
        toast("CSV 파일이 저장되었습니다.")
        // The name holds a comma, so it is quoted and its inner quotes are doubled. It is followed
        // by icon 2 and X/Y in metres for 38°N 127°E.
        assertTrue(csv.readText().contains("\"기준점, \"\"1\"\"\",2,200000.000,600000.000,"))
        menu("Save File(s)", "3. POI 내보내기")
        compose.onNodeWithText("GPX").performClick()
        val poiGpx = file("p.gpx")
        pick(poiGpx)
        toast("POI GPX 파일이 저장되었습니다.")
        assertEquals(listOf("기준점, \"1\"" to 2), parseGpx(poiGpx.inputStream()).second.map { it.name to it.iconIndex })

        menu("Save File(s)", "4. DXF 내보내기")
        // Scrolled into view first, since the colour dialog can be taller than the screen.
        compose.onNodeWithContentDescription("트랙 색상 초록(3)").performScrollTo().performClick()
        compose.onNodeWithText("저장").performClick()
        val dxf = file("d.dxf")
        pick(dxf)
        toast("DXF 파일이 저장되었습니다.")
        // The DXF is written in EUC-KR with CRLF line ends.
        val text = dxf.readText(charset("EUC-KR"))
        // The GPX_TRACK layer entry carries flags 0 and colour group 62 set to the picked colour
        // 3.
        assertTrue(text.contains("2\r\nGPX_TRACK\r\n70\r\n0\r\n62\r\n3\r\n"))
        // Vertex coordinates are written with six decimals.
        assertTrue(text.contains("VERTEX\r\n8\r\nGPX_TRACK\r\n10\r\n200000.000000\r\n20\r\n600000.000000\r\n"))
        // Group 1 text keeps the POI name as it is, comma and quotes included.
        assertTrue(text.contains("1\r\n기준점, \"1\"\r\n"))
    }

    @Test
    fun opfOpensASavedProjectAndABrokenOneChangesNothing() {
        compose.runOnUiThread {
            app.projectName.value = "My Site #2"
            app.epsgCode.value = "5187"
            app.previousTrack.value = listOf(loc(37.5, 127.0))
            app.poiList.value = listOf(PoiPoint(loc(37.6, 127.1), "우물", 3))
        }
        menu("Save File(s)", "2. 프로젝트 저장")
        val json = file("p.json")
        // The suggested title drops the spaces and "#" from "My Site #2" and adds an 8-digit stamp
        // and ".json".
        assertTrue(pick(json).getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("MySite2_\\d{8}\\.json")))
        toast("프로젝트가 저장되었습니다.")
        // Every field is changed, so the load below has something to restore.
        compose.runOnUiThread {
            app.projectName.value = "Other"
            app.epsgCode.value = "5186"
            app.previousTrack.value = emptyList()
            app.poiList.value = emptyList()
        }

        menu("Open Project", "불러오기")
        pick(json)
        toast("프로젝트 'My Site #2'를 불러왔습니다.")
        compose.onNodeWithText("T:1\nP:1").assertExists()
        compose.onNodeWithText("프로젝트: My Site #2").assertExists()
        assertEquals(listOf("5187", "우물", 3), listOf(app.epsgCode.value, app.poiList.value[0].name, app.poiList.value[0].iconIndex))
        // Loading a project also stores its EPSG code in the shared preferences under "epsg_code".
        assertEquals("5187", app.sharedPrefs.getString("epsg_code", null))

        menu("Open Project", "불러오기")
        // Truncated JSON must raise the error toast and leave the loaded project, counters and
        // name untouched.
        pick(file("bad.json", "{\"name\": \"X\", \"tracks\": [1,"))
        toast("프로젝트 불러오기 오류")
        compose.onNodeWithText("프로젝트: My Site #2").assertExists()
        compose.onNodeWithText("T:1\nP:1").assertExists()
    }
}
