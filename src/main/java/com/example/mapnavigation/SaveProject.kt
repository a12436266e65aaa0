/*
 * Saves the current map project to a user-chosen document as UTF-8 JSON and reports the outcome
 * with a Toast. saveProject reads every piece of project state from Compose MutableState holders
 * and copies the Location-based tracks, POIs and polygons into serializable mirrors. It also pulls
 * the NTRIP connection settings from SharedPreferences, so the file combines UI state and stored
 * preferences. It then writes the Gson output through the ContentResolver. Both the success and
 * the error Toast are posted on the main dispatcher, so the function can run on a background
 * dispatcher.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the localized success message; it must be called on the main thread, which saveProject
 * ensures.
 */
private fun showSaveResult(context: Context) {
    Toast.makeText(context, context.getString(R.string.msg_project_saved), Toast.LENGTH_SHORT).show()
}

/**
 * Puts the raw exception message into the text, so an exception without a message reads "Error:
 * null".
 */
private fun showSaveError(context: Context, e: Exception) {
    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
}

/**
 * Serializes the current project state to JSON and writes it to [uri].
 * The result is reported on the main thread.
 */
internal suspend fun saveProject(
    sharedPrefs: SharedPreferences,
    gson: Gson,
    context: Context,
    uri: Uri,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    projectName: MutableState<String>,
    epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    mapUri: MutableState<Uri?>,
    themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>
) {
    // Any Exception from mapping, serializing, opening or writing ends in the catch below, so no
    // partial success is reported.
    try {
        // Previous and recording tracks are concatenated, previous first, into one list, so 3
        // previous and 2 recorded points save as 5 entries with no marker between them. Only six
        // Location fields are kept.
        val allTracks = (previousTrack.value + recordingTrack.value).map { location ->
            SerializableLocation(
                location.latitude, location.longitude, location.altitude,
                location.time, location.accuracy, location.bearing
            )
        }
        // Each POI keeps its name and icon index, and its location is flattened with the same six
        // fields as track points.
        val allPois = poiList.value.map { point ->
            SerializablePoiPoint(
                point.name,
                SerializableLocation(
                    point.location.latitude, point.location.longitude, point.location.altitude,
                    point.location.time, point.location.accuracy, point.location.bearing
                ),
                point.iconIndex
            )
        }
        // Polygons stay nested, so two polygons of 4 and 3 points save as a list holding lists of
        // 4 and 3 points.
        val allPolys = userPolygons.value.map { polygon ->
            polygon.map { location ->
                SerializableLocation(
                    location.latitude, location.longitude, location.altitude,
                    location.time, location.accuracy, location.bearing
                )
            }
        }
        // The second constructor parameter keeps its default value.
        val project = AppProject(
            name = projectName.value,
            epsgCode = epsgCode.value,
            mapOffsetX = mapOffsetX.value,
            mapOffsetY = mapOffsetY.value,
            altitudeOffset = altitudeOffset.value,
            isCalibrationEnabled = isCalibrationEnabled.value,
            calOffsetX = calOffsetX.value,
            calOffsetY = calOffsetY.value,
            recordingInterval = recordingInterval.value,
            tracks = allTracks,
            pois = allPois,
            polygons = allPolys,
            mapUri = mapUri.value?.toString(),
            themeUri = themeUri.value?.toString(),
            ntripServer = sharedPrefs.getString("ntrip_server", ""),
            ntripPort = sharedPrefs.getString("ntrip_port", "2101"),
            ntripUser = sharedPrefs.getString("ntrip_user", ""),
            ntripPassword = sharedPrefs.getString("ntrip_password", ""),
            ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", ""),
            mapType = mapType.value
        )
        // Gson encodes the AppProject fields, including the NTRIP values read above, where an
        // unset port becomes "2101" and other unset keys become empty strings.
        val json = gson.toJson(project)
        // use closes the stream even when write throws.
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(json.toByteArray(StandardCharsets.UTF_8))
        }
        // Toasts need the main thread, so the call switches dispatchers and suspends until the
        // message is posted.
        withContext(Dispatchers.Main) {
            showSaveResult(context)
        }
    } catch (e: Exception) {
        // The stack trace goes to standard error before the user sees the short message.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showSaveError(context, e)
        }
    }
}
