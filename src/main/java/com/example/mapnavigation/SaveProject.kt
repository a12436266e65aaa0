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
 * Each of these helpers reads the state value once, so the project is built from the values
 * present when saving starts.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun previousTrackOf(previousTrackDelegate: MutableState<List<Location>>): List<Location> {
    return previousTrackDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun recordingTrackOf(recordingTrackDelegate: MutableState<List<Location>>): List<Location> {
    return recordingTrackDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun poiListOf(poiListDelegate: MutableState<List<PoiPoint>>): List<PoiPoint> {
    return poiListDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun userPolygonsOf(userPolygonsDelegate: MutableState<List<List<Location>>>): List<List<Location>> {
    return userPolygonsDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun projectNameOf(projectNameDelegate: MutableState<String>): String {
    return projectNameDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun epsgCodeOf(epsgCodeDelegate: MutableState<String>): String {
    return epsgCodeDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun mapOffsetXOf(mapOffsetXDelegate: MutableState<Float>): Float {
    return mapOffsetXDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun mapOffsetYOf(mapOffsetYDelegate: MutableState<Float>): Float {
    return mapOffsetYDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun altitudeOffsetOf(altitudeOffsetDelegate: MutableState<Float>): Float {
    return altitudeOffsetDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun calibrationEnabledOf(isCalibrationEnabledDelegate: MutableState<Boolean>): Boolean {
    return isCalibrationEnabledDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun calOffsetXOf(calOffsetXDelegate: MutableState<Float>): Float {
    return calOffsetXDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun calOffsetYOf(calOffsetYDelegate: MutableState<Float>): Float {
    return calOffsetYDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun recordingIntervalOf(recordingIntervalDelegate: MutableState<Float>): Float {
    return recordingIntervalDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun mapUriOf(mapUriDelegate: MutableState<Uri?>): Uri? {
    return mapUriDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun themeUriOf(themeUriDelegate: MutableState<Uri?>): Uri? {
    return themeUriDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun mapTypeOf(mapTypeDelegate: MutableState<MapType>): MapType {
    return mapTypeDelegate.value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun showSaveResult(context: Context) {
    Toast.makeText(context, context.getString(R.string.msg_project_saved), Toast.LENGTH_SHORT).show()
}

@Suppress("NOTHING_TO_INLINE")
private inline fun showSaveError(context: Context, e: Exception) {
    // If the exception has no message, the template renders it as "Error: null".
    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
}

/**
 * Serializes the current project state to JSON and writes it to [it].
 * The result is reported on the main thread.
 */
internal suspend fun saveProject(
    sharedPrefs: SharedPreferences,
    gson: Gson,
    context: Context,
    it: Uri,
    previousTrackDelegate: MutableState<List<Location>>,
    recordingTrackDelegate: MutableState<List<Location>>,
    poiListDelegate: MutableState<List<PoiPoint>>,
    userPolygonsDelegate: MutableState<List<List<Location>>>,
    projectNameDelegate: MutableState<String>,
    epsgCodeDelegate: MutableState<String>,
    mapOffsetXDelegate: MutableState<Float>,
    mapOffsetYDelegate: MutableState<Float>,
    altitudeOffsetDelegate: MutableState<Float>,
    isCalibrationEnabledDelegate: MutableState<Boolean>,
    calOffsetXDelegate: MutableState<Float>,
    calOffsetYDelegate: MutableState<Float>,
    recordingIntervalDelegate: MutableState<Float>,
    mapUriDelegate: MutableState<Uri?>,
    themeUriDelegate: MutableState<Uri?>,
    mapTypeDelegate: MutableState<MapType>
) {
    try {
        // Both lists are joined into one flat track, previous points first, so the saved file does
        // not record where the earlier track ends and the current recording begins. Only latitude,
        // longitude, altitude, time, accuracy and bearing are kept; speed, provider and other
        // Location fields are dropped.
        val allTracks = (previousTrackOf(previousTrackDelegate) + recordingTrackOf(recordingTrackDelegate)).map { location ->
            SerializableLocation(
                location.latitude, location.longitude, location.altitude,
                location.time, location.accuracy, location.bearing
            )
        }
        // Each POI's location is flattened into the same six fields used for tracks; the name and
        // icon index are copied unchanged.
        val allPois = poiListOf(poiListDelegate).map { point ->
            SerializablePoiPoint(
                point.name,
                SerializableLocation(
                    point.location.latitude, point.location.longitude, point.location.altitude,
                    point.location.time, point.location.accuracy, point.location.bearing
                ),
                point.iconIndex
            )
        }
        // Polygons keep their nesting: one inner list per polygon, in the same order, and an empty
        // polygon stays an empty list.
        val allPolys = userPolygonsOf(userPolygonsDelegate).map { polygon ->
            polygon.map { location ->
                SerializableLocation(
                    location.latitude, location.longitude, location.altitude,
                    location.time, location.accuracy, location.bearing
                )
            }
        }
        // The second constructor parameter keeps its default value.
        val project = AppProject(
            name = projectNameOf(projectNameDelegate),
            epsgCode = epsgCodeOf(epsgCodeDelegate),
            mapOffsetX = mapOffsetXOf(mapOffsetXDelegate),
            mapOffsetY = mapOffsetYOf(mapOffsetYDelegate),
            altitudeOffset = altitudeOffsetOf(altitudeOffsetDelegate),
            isCalibrationEnabled = calibrationEnabledOf(isCalibrationEnabledDelegate),
            calOffsetX = calOffsetXOf(calOffsetXDelegate),
            calOffsetY = calOffsetYOf(calOffsetYDelegate),
            recordingInterval = recordingIntervalOf(recordingIntervalDelegate),
            tracks = allTracks,
            pois = allPois,
            polygons = allPolys,
            mapUri = mapUriOf(mapUriDelegate)?.toString(),
            themeUri = themeUriOf(themeUriDelegate)?.toString(),
            ntripServer = sharedPrefs.getString("ntrip_server", ""),
            ntripPort = sharedPrefs.getString("ntrip_port", "2101"),
            ntripUser = sharedPrefs.getString("ntrip_user", ""),
            ntripPassword = sharedPrefs.getString("ntrip_password", ""),
            ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", ""),
            mapType = mapTypeOf(mapTypeDelegate)
        )
        val json = gson.toJson(project)
        // The stream is closed by use even if the write throws. The JSON is encoded as UTF-8
        // explicitly rather than with the platform default charset.
        context.contentResolver.openOutputStream(it)?.use { stream ->
            stream.write(json.toByteArray(StandardCharsets.UTF_8))
        }
        // Toasts must be shown on the main thread, while this suspend function may run on a
        // background dispatcher.
        withContext(Dispatchers.Main) {
            showSaveResult(context)
        }
    } catch (e: Exception) {
        // Any exception from building the lists, serializing or writing ends up here, so one
        // failure path reports every kind of error.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showSaveError(context, e)
        }
    }
}
