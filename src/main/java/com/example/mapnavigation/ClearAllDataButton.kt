/*
 * Renders a button that empties every map layer list it is given, removes the saved tracks, POIs
 * and user polygons from preferences, and then closes the delete-all confirmation dialog by
 * setting its flag to false.
 */
package com.example.mapnavigation

import android.content.SharedPreferences
import android.location.Location
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.mapsforge.core.model.LatLong

@Composable
fun ClearAllDataButton(
    sharedPrefs: SharedPreferences,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    dxfLines: MutableState<List<List<LatLong>>>,
    dxfPolygons: MutableState<List<List<LatLong>>>,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>,
    userPolygons: MutableState<List<List<Location>>>,
    showConfirmDeleteAllDialog: MutableState<Boolean>
) {
    // Keyed only on sharedPrefs, so the same click lambda is reused across recompositions while
    // that preferences object stays the same.
    val clearAllData = remember(sharedPrefs) {
        {
            previousTrack.value = emptyList()
            recordingTrack.value = emptyList()
            poiList.value = emptyList()
            dxfLines.value = emptyList()
            dxfPolygons.value = emptyList()
            referenceLines.value = emptyList()
            referencePolygons.value = emptyList()
            userPolygons.value = emptyList()
            // SharedPreferences 완전 초기화 (user_polygons도)
            sharedPrefs.edit().remove("tracks").remove("pois").remove("user_polygons").apply()
            showConfirmDeleteAllDialog.value = false
        }
    }
    Button(
        onClick = clearAllData
    ) {
        Text(stringResources.labelClearAllData)
    }
}
