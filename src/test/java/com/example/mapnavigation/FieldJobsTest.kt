/*
 * Robolectric UI tests for the main screen's field work: fixes, recording, POIs, shape drawing,
 * the altitude profile and deletion. The helper hand feeds fixes straight into MainActivity's
 * location callback, and set changes activity state on the UI thread. This lets each test play
 * both the location provider and the user without real sensors. GrantPermissions wraps the compose
 * rule, so the activity starts with permissions granted. The assertions check both on-screen text
 * and the activity's state holders.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong

@RunWith(AndroidJUnit4::class)
class FieldJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    private val app get() = compose.activity

    /**
     * Each fix carries the current wall-clock time and, unless given, an accuracy of 3 m and an
     * altitude of 0.
     */
    private fun fix(lat: Double, lon: Double, acc: Float = 3f, alt: Double = 0.0) = Location("fused").apply {
        latitude = lat; longitude = lon; accuracy = acc; altitude = alt; time = System.currentTimeMillis()
    }

    /** Fixes as the fused location provider hands them to the callback MainActivity registered. */
    private fun hand(vararg fixes: Location) = compose.runOnUiThread {
        // Each fix goes in its own LocationResult, so the callback sees them as separate updates,
        // one after another.
        fixes.forEach { app.locationCallback.onLocationResult(LocationResult.create(listOf(it))) }
    }

    private fun set(block: MainActivity.() -> Unit) = compose.runOnUiThread { app.block() }
    private fun tapText(text: String) = compose.onNodeWithText(text).performClick()
    private fun press(description: String) = compose.onNodeWithContentDescription(description).performClick()

    @Test
    fun aFixShowsInTheTopBarInTheChosenEpsg() {
        // Before any fix, the buttons that need a position are disabled.
        compose.onNodeWithContentDescription("Current").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Add POI").assertIsNotEnabled()
        set { altitudeOffset.value = 1.8f }
        hand(fix(37.5665, 126.978, acc = 3f, alt = 52.4))
        // The X/Y text is this fix projected into the EPSG the activity starts with. After
        // switching to 4326 below, the same fix is shown in degrees with seven decimals.
        compose.onNodeWithText("X: 198056.367,\nY: 551885.031").assertExists()
        // The shown altitude is 52.4 minus the 1.8 m offset, 50.60 m, and the accuracy is printed
        // with three decimals.
        compose.onNodeWithText("오차: 3.000m, 고도: 50.60m").assertExists()
        compose.onNodeWithContentDescription("Current").assertIsEnabled()
        compose.onNodeWithContentDescription("Add POI").assertIsEnabled()
        set { epsgCode.value = "4326" }
        compose.onNodeWithText("Lat: 37.5665000,\nLon: 126.9780000").assertExists()
    }

    @Test
    fun inaccurateAndZeroFixesAreDroppedAndCalibrationMovesTheRest() {
        // Accuracy 30.5 m is dropped and the 30 m fix below is kept, so 30 m still passes; the 0,0
        // fix is dropped too, leaving currentLocation null.
        hand(fix(37.5, 127.0, acc = 30.5f), fix(0.0, 0.0))
        assertNull(app.currentLocation.value)
        hand(fix(37.5, 127.0, acc = 30f))
        assertEquals(37.5, app.currentLocation.value!!.latitude, 0.0)
        // With calibration on, the stored location is shifted from the raw fix by calOffsetX/Y.
        // calculateMeterOffset measures that shift back as 10 m and -20 m, to within 1 cm.
        set { isCalibrationEnabled.value = true; calOffsetX.value = 10f; calOffsetY.value = -20f }
        val raw = fix(37.5, 127.0)
        hand(raw)
        val (dx, dy) = calculateMeterOffset(raw, app.currentLocation.value!!)
        assertEquals(10f, dx, 0.01f)
        assertEquals(-20f, dy, 0.01f)
    }

    @Test
    fun recordingKeepsFixesAtTheIntervalUntilTheStopDialogEndsIt() {
        set { previousTrack.value = listOf(fix(37.5, 127.0)); recordingInterval.value = 0.5f }
        press("Start Recording")
        hand(fix(37.5001, 127.0), fix(37.5002, 127.0))
        compose.onNodeWithText("T:2", substring = true).assertExists()
        // Sleeping 600 ms, longer than the 0.5 s interval, lets the next fix be recorded, and T
        // rises to 3.
        Thread.sleep(600)
        hand(fix(37.5003, 127.0))
        compose.onNodeWithText("T:3", substring = true).assertExists()

        // The first stop press is answered with 계속, which must leave recording on; only the second
        // press, confirmed with 중지, ends it.
        press("Stop Recording")
        tapText("계속")
        assertTrue(app.isRecording.value)
        press("Stop Recording")
        compose.onNodeWithText("트랙 기록을 중지하시겠습니까?").assertExists()
        tapText("중지")
        compose.onNodeWithContentDescription("Start Recording").assertExists()
        Thread.sleep(600)
        // After stopping, a fix that comes after the interval adds nothing, so T stays at 3.
        hand(fix(37.5004, 127.0))
        compose.onNodeWithText("T:3", substring = true).assertExists()
    }

    @Test
    fun aPoiIsAddedWithNameAndTypeAndPickedAsTheDestination() {
        hand(fix(37.5, 127.0))
        press("Add POI")
        // The POI dialog's single text field takes the name, and tapping the 기준점 type stores
        // iconIndex 2.
        compose.onNode(hasSetTextAction()).performTextReplacement("기준점A")
        tapText("기준점")
        tapText("추가")
        val poi = app.poiList.value.single()
        assertEquals("기준점A" to 2, poi.name to poi.iconIndex)
        compose.onNodeWithText("P:1", substring = true).assertExists()

        hand(fix(37.4999, 126.9999))
        press("POI list")
        tapText("기준점A (기준점)")
        assertEquals(poi, app.destination.value)
        // The new fix is 0.0001° south and 0.0001° west of the POI. That is about 11.1 m north and
        // 8.8 m east at this latitude, which gives 14.19 m toward NE.
        compose.onNodeWithText("목적지: 기준점A - 14.19m, NE").assertExists()
    }

    @Test
    fun aPolygonAndALineAreDrawnPointByPoint() {
        hand(fix(37.5, 127.0))
        press("Add POI")
        // While drawing, Add POI appends the current fix to the shape instead of making a POI, and
        // the dialog shows the count with 계속 or 완료.
        tapText("면 그리기")
        hand(fix(37.5001, 127.0))
        press("Add POI")
        compose.onNodeWithText("점 2개").assertExists()
        tapText("계속")
        hand(fix(37.5001, 127.0001))
        press("Add POI")
        tapText("완료")
        // Choosing 면 그리기 took the first fix, so three points make one polygon, and finishing
        // resets the drawing state.
        assertEquals(3, app.userPolygons.value.single().size)
        assertFalse(app.isDrawingPolygon.value)
        assertTrue(app.drawingPolygonPoints.value.isEmpty())

        press("Add POI")
        tapText("선 그리기")
        press("Add POI")
        tapText("취소")
        assertFalse(app.isDrawingPolyline.value)
        assertTrue(app.referenceLines.value.isEmpty())
        press("Add POI")
        tapText("선 그리기")
        hand(fix(37.5002, 127.0001))
        press("Add POI")
        tapText("완료")
        // Choosing 선 그리기 takes the current fix, 37.5001/127.0001, as the first point, so the line
        // holds that fix and the one added before 완료.
        assertEquals(
            listOf(LatLong(37.5001, 127.0001), LatLong(37.5002, 127.0001)),
            app.referenceLines.value.single().points
        )
        // Drawing shapes never adds POIs.
        assertTrue(app.poiList.value.isEmpty())
    }

    @Test
    fun theAltitudeProfileNeedsTwoPointsAndShowsAltitudeLessTheOffset() {
        press("Altitude Profile")
        // With no track points, the profile refuses and shows this message instead.
        compose.onNodeWithText("종단면을 그리려면 트랙 점이 2개 이상 필요합니다.").assertExists()
        tapText("닫기")
        set {
            altitudeOffset.value = 2f
            previousTrack.value = listOf(fix(37.5, 127.0, alt = 10.0), fix(37.501, 127.0, alt = 15.0))
            recordingTrack.value = listOf(fix(37.502, 127.0, alt = 12.0))
        }
        press("Altitude Profile")
        // Previous and recording tracks together give three points over 0.002° of latitude, 222.0
        // m. Altitudes 10, 15 and 12 less the 2 m offset give a range of 8 to 13 m.
        compose.onNodeWithText("점 3개, 거리 222.0m, 고도 8.00m ~ 13.00m").assertExists()
    }

    @Test
    fun deleteOptionsDeleteOneKindOrAllAfterAsking() {
        val p = fix(37.5, 127.0)
        set {
            previousTrack.value = listOf(p)
            poiList.value = listOf(PoiPoint(p, "A"))
            userPolygons.value = listOf(listOf(p, p, p))
            dxfLines.value = listOf(listOf(LatLong(37.5, 127.0)))
            referenceLines.value = listOf(StyledPolyline(listOf(LatLong(37.5, 127.0)), 0, 1f))
        }
        tapText("Show Menu")
        press("Delete Options")
        // POI 삭제 removes only POIs, and the track is kept.
        tapText("POI 삭제")
        assertTrue(app.poiList.value.isEmpty())
        assertEquals(1, app.previousTrack.value.size)

        press("Delete Options")
        // The same label appears on the menu item and on the confirm button, so the second tap
        // confirms and empties every kind of data.
        tapText(stringResources.labelClearAllData)
        compose.onNodeWithText("전체 삭제 확인").assertExists()
        tapText(stringResources.labelClearAllData)
        compose.onNodeWithText("전체 삭제 확인").assertDoesNotExist()
        assertTrue(app.previousTrack.value.isEmpty() && app.userPolygons.value.isEmpty())
        assertTrue(app.dxfLines.value.isEmpty() && app.referenceLines.value.isEmpty())
    }
}
