/*
 * Checks that the main screen starts empty and that a project name, a saved track and a POI
 * survive an activity recreate. It also checks that the About button shows the build's version.
 * State is seeded partly through the preferences file and partly through the activity's observable
 * state before the restart.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    @Test
    fun mainScreenOpensAndSavedDataComesBackAfterARestart() {
        compose.onNodeWithText("Show Menu").assertExists()
        // The track and POI counts both start at zero.
        compose.onNodeWithText("T:0\nP:0").assertExists()
        compose.onNodeWithText("지도를 선택해주세요.").assertExists()
        // The README's start command prints this same tree.
        println(screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))

        val fix = Location("gps").apply { latitude = 37.5665; longitude = 126.978; time = 1000L }
        // Written straight to the app_prefs file, which the restarted activity reads to show
        // "프로젝트: 현장A".
        compose.activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("project_name", "현장A").apply()
        compose.runOnUiThread {
            compose.activity.previousTrack.value = listOf(fix)
            compose.activity.poiList.value = listOf(PoiPoint(fix, "기준점", 2))
        }
        // The counts after recreate depend on these state writes having been picked up, so the UI
        // is let to settle first.
        compose.waitForIdle()

        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("T:1\nP:1").assertExists()
        compose.onNodeWithText("프로젝트: 현장A").assertExists()
    }

    @Test
    fun aboutButtonShowsTheVersion() {
        compose.onNodeWithContentDescription("About").performClick()
        // substring, because the version text is only part of the node's text.
        compose.onNodeWithText("App Version : ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", substring = true)
            .assertExists()
    }
}
