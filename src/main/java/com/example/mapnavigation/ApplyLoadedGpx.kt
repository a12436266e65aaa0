/*
 * Appends the loaded GPX track points and POIs after the existing state lists, so earlier entries
 * are kept rather than replaced, then shows a short confirmation toast.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun applyLoadedGpx(
    loadedTracks: List<Location>,
    loadedPois: List<PoiPoint>,
    context: Context,
    previousTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>
) {
    previousTrackState.value = previousTrackState.value + loadedTracks
    poiListState.value = poiListState.value + loadedPois
    Toast.makeText(context, "GPX 파일을 불러왔습니다.", Toast.LENGTH_SHORT).show()
}
