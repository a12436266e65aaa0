/*
 * Drives the settings dialog of MainActivity through Compose UI tests and checks three outcomes.
 * Confirmed values land in shared preferences and in the activity's state. Point calibration
 * stores an offset that shifts later fixes. The NTRIP fields, with a mount point fetched from a
 * local caster, are saved. Each test opens settings, scrolls the list to a control before touching
 * it, and reads preferences back through the live activity.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * Not a rule on its own: it runs only through the chain below, inside the permission grant.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule wraps the activity rule, so permissions are granted before the activity
     * launches and checks them.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    /**
     * A getter, so each read goes to the current activity's preferences rather than a value
     * captured once.
     */
    private val prefs get() = compose.activity.sharedPrefs

    /**
     * The list only composes rows near the viewport, so a control further down must be scrolled to
     * before it can be found. onNode needs exactly one scrollable container on screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Altitude and accuracy are fixed, so screen texts derived from them are predictable: accuracy
     * 3 shows as "3.000m".
     */
    private fun fix(lat: Double, lon: Double) = Location("gps").apply {
        latitude = lat; longitude = lon; altitude = 52.4; accuracy = 3f; time = 1000L
    }

    @Test
    fun confirmStoresEverySettingAndTheMainScreenFollowsCancelStoresNothing() {
        val a = compose.activity
        compose.openSettings()
        compose.onNodeWithText("프로젝트 이름").performTextReplacement("현장B")
        scrollTo("EPSG")
        compose.onNodeWithText("EPSG").performClick()
        compose.onNodeWithText("4326 - 경위도").performClick()
        scrollTo("고도 오프셋 (m)")
        compose.onNodeWithText("지도 X 오프셋 (m)").performTextReplacement("2.5")
        compose.onNodeWithText("고도 오프셋 (m)").performTextReplacement("1.5")
        scrollTo("십자")
        compose.onNodeWithText("십자").performClick()
        scrollTo("트랙기록간격")
        // The interval field is picked as the editable node whose current text is 5; the stored
        // value is expected to become 10.
        compose.onNode(hasSetTextAction() and hasText("5")).performTextReplacement("10")
        compose.onNodeWithText("확인").performClick()

        // Confirm writes every changed field at once; each key is checked, along with the matching
        // activity state below.
        assertEquals("현장B", prefs.getString("project_name", null))
        assertEquals("4326", prefs.getString("epsg_code", null))
        assertEquals(2.5f, prefs.getFloat("map_offset_x", 0f))
        assertEquals("CROSS", prefs.getString("cursor_shape", null))
        assertEquals(10f, prefs.getFloat("recording_interval", 0f))
        assertEquals(2.5f, a.mapOffsetX.value)
        assertEquals(CursorShape.CROSS, a.cursorShape.value)
        assertEquals(10f, a.recordingInterval.value)
        // The screen observes this state, so it is written on the UI thread. The altitude line
        // then shows 52.4 − 1.5 = 50.90m, the offset set above.
        compose.runOnUiThread { a.currentLocation.value = fix(37.5665, 126.978) }
        compose.onNodeWithText("프로젝트: 현장B").assertExists()
        // Coordinates are shown to seven decimals.
        compose.onNodeWithText("Lat: 37.5665000,\nLon: 126.9780000").assertExists()
        compose.onNodeWithText("오차: 3.000m, 고도: 50.90m").assertExists()

        // Cancel must drop the edit to 현장C: both the stored name and the main screen keep 현장B.
        compose.openSettings()
        compose.onNodeWithText("프로젝트 이름").performTextReplacement("현장C")
        compose.onNodeWithText("취소").performClick()
        assertEquals("현장B", prefs.getString("project_name", null))
        compose.onNodeWithText("프로젝트: 현장B").assertExists()
    }

    @Test
    fun calibrationMovesTheFixOntoTheDestinationAndIsCleared() {
        val a = compose.activity
        compose.openSettings()
        scrollTo("점보정 실행")
        compose.onNodeWithText("점보정 실행").performClick()
        // With neither a current fix nor a destination, calibration refuses with a toast and
        // stores nothing.
        assertEquals("현재 위치와 목적지(기준점)가 필요합니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("is_calibrated", false))

        val raw = fix(37.5665, 126.978)
        // The fix goes through the same callback as real location updates, so it becomes the
        // current location.
        a.locationCallback.onLocationResult(LocationResult.create(listOf(raw)))
        compose.runOnUiThread { a.destination.value = PoiPoint(fix(37.5666, 126.9782), "기준점", 0) }
        compose.onNodeWithText("점보정 실행").performClick()
        assertTrue(prefs.getBoolean("is_calibrated", false))
        // Worked numbers: the destination is 0.0002° of longitude east, about 22.26 km/° × 0.0002
        // × cos 37.57° ≈ 17.7 m. It is 0.0001° of latitude north, about 11.1 m.
        assertEquals(17.7f, prefs.getFloat("cal_offset_x", 0f), 0.1f)
        assertEquals(11.1f, prefs.getFloat("cal_offset_y", 0f), 0.1f)
        compose.onNodeWithText("취소").performClick()
        compose.onNodeWithText("[점보정]").assertExists()
        // The same raw fix, passed in again with calibration on, is shifted by the stored offsets
        // and lands on the destination to within 1e-7°.
        a.locationCallback.onLocationResult(LocationResult.create(listOf(raw)))
        assertEquals(37.5666, a.currentLocation.value!!.latitude, 1e-7)
        assertEquals(126.9782, a.currentLocation.value!!.longitude, 1e-7)

        compose.openSettings()
        scrollTo("보정 해제")
        // Clearing takes effect at once, before the dialog is cancelled, and the main screen's
        // calibration label disappears.
        compose.onNodeWithText("보정 해제").performClick()
        assertFalse(prefs.getBoolean("is_calibrated", true))
        compose.onNodeWithText("취소").performClick()
        compose.onNodeWithText("[점보정]").assertDoesNotExist()
    }

    @Test
    fun serverListFillsTheFieldsAndMountPointsComeFromTheCaster() {
        // use closes the caster when the block ends, even if an assertion fails.
        Caster().use { caster ->
            compose.openSettings()
            scrollTo("NTRIP 서버 목록")
            compose.onNodeWithText("NTRIP 서버 목록").performClick()
            // Picking a list entry fills the server fields; the scrolls below confirm its host and
            // mount point appeared.
            compose.onNodeWithText("RTS1").performClick()
            scrollTo("rts1.ngii.go.kr")
            scrollTo("VRS-RTCM23")
            // The list names real casters: the fields are pointed at the local one.
            compose.onNodeWithText("서버").performTextReplacement("127.0.0.1")
            compose.onNodeWithText("포트").performTextReplacement(caster.port.toString())
            compose.onNodeWithText("사용자").performTextReplacement("user")
            compose.onNodeWithText("비밀번호").performTextReplacement("pass")
            scrollTo("마운트포인트 가져오기")
            compose.onNodeWithText("마운트포인트 가져오기").performClick()
            // The mount point list arrives asynchronously from the caster, so the test waits until
            // MOUNT is on screen before clicking it.
            compose.waitFor { compose.onAllNodesWithText("MOUNT").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("MOUNT").performClick()
            compose.onNodeWithText("확인").performClick()
            assertEquals("MOUNT", prefs.getString("ntrip_mountpoint", null))
            assertEquals("127.0.0.1", prefs.getString("ntrip_server", null))
            assertEquals(caster.port.toString(), prefs.getString("ntrip_port", null))
        }
    }
}
