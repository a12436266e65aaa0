/*
 * Robolectric UI test that places the user at one point and sets a destination 0.001° of latitude
 * further north, then checks the distance banner. It taps the AR button and starts the guide
 * activity from the intent that button fired. It then reads the guide's Compose semantics tree
 * directly through screenTexts and checks the target name, a distance with two decimals, and a
 * north heading. GrantPermissions runs as the outer rule, so permissions are in place before
 * MainActivity launches.
 */
package com.example.mapnavigation

import android.location.Location
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ArGuideTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    @Test
    fun arButtonOpensTheGuideToTheDestination() {
        val here = Location("gps").apply { latitude = 37.5665; longitude = 126.978; accuracy = 2f }
        val target = Location("gps").apply { latitude = 37.5675; longitude = 126.978 }
        compose.runOnUiThread {
            // Both values are set in one UI-thread block, so composition sees the location and the
            // destination together.
            compose.activity.currentLocation.value = here
            compose.activity.destination.value = PoiPoint(target, "맨홀 3")
        }
        // Due north, about 111 m.
        compose.onNodeWithText("목적지: 맨홀 3 - ", substring = true).assertExists()
        compose.onNodeWithText("m, N", substring = true).assertExists()

        // The AR button shows only its image: it is the one button with no text or description.
        val unlabelled = SemanticsMatcher("no label") {
            it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        compose.onNode(hasClickAction().and(unlabelled)).performClick()

        // Robolectric records started activities instead of running them; the recorded intent is
        // taken here and its target class and extra are checked.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(com.example.ar_goto.MainActivity::class.java.name, intent.component!!.className)
        assertEquals("맨홀 3", intent.getStringExtra("TARGET_NAME"))

        val guide = Robolectric.buildActivity(com.example.ar_goto.MainActivity::class.java, intent).setup().get()
        // The guide's content view is a ComposeView whose first child is the Compose root. Casting
        // that child to RootForTest gives its semantics tree without a second compose rule.
        val content = guide.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        val texts = screenTexts((content.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
        assertTrue(texts.toString(), "목표: 맨홀 3" in texts)
        // Allowing either 110 or 111 keeps the check independent of how the roughly 111 m distance
        // is rounded, while still requiring two decimals.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("거리: 11[01]\\.\\d\\dm")) })
        assertTrue(texts.toString(), texts.any { it.startsWith("방향: N ") })
    }
}
