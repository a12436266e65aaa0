/*
 * Reads a target position and name from the launching intent once, then shows a text screen with
 * the target's distance and compass direction from the newest fix held by ARLocationManager.
 * Because currentLocation is Compose state, each new fix recomposes the screen and recomputes both
 * values. The close button simply finishes the activity.
 */
package com.example.ar_goto

import android.location.Location
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.mapnavigation.degreesToCardinalDirection
import java.util.Locale

/**
 * The AR guide screen. There is no camera or ARCore here, so it guides in text: the target from the
 * TARGET_LAT, TARGET_LNG and TARGET_NAME extras, its distance and direction from
 * ARLocationManager's newest fix.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to 0.0, so an intent without TARGET_LAT or TARGET_LNG measures
        // against latitude 0, longitude 0.
        val target = Location("target").apply {
            latitude = intent.getDoubleExtra("TARGET_LAT", 0.0)
            longitude = intent.getDoubleExtra("TARGET_LNG", 0.0)
        }
        // A missing name becomes an empty string, leaving the label with nothing after the colon.
        val targetName = intent.getStringExtra("TARGET_NAME") ?: ""
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("AR 안내", style = MaterialTheme.typography.titleLarge)
                        Text("목표: $targetName")
                        val here = ARLocationManager.currentLocation
                        // Until the first fix arrives, only a waiting message is shown.
                        if (here == null) {
                            Text("현재 위치를 기다리는 중...")
                        } else {
                            // bearingTo gives -180..180; the cardinal table wants 0..360.
                            val bearing = (here.bearingTo(target) + 360) % 360
                            // distanceTo gives metres; Locale.US keeps a dot as the decimal
                            // separator whatever the device locale.
                            Text(String.format(Locale.US, "거리: %.2fm", here.distanceTo(target)))
                            // The direction line shows the normalised angle, e.g. -90 becomes 270
                            // and 45 stays 45, printed with no decimals next to its cardinal name.
                            Text(String.format(Locale.US, "방향: %s (%.0f°)", degreesToCardinalDirection(bearing), bearing))
                        }
                        Button(onClick = { finish() }) { Text("닫기") }
                    }
                }
            }
        }
    }
}
