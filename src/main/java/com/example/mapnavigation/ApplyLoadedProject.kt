/*
 * Replaces the live Compose state with a saved AppProject and mirrors its settings into
 * SharedPreferences. Scalar settings are copied straight across. Tracks, POIs and polygons are
 * rebuilt as new Location objects, so the state lists share no objects with the project. The saved
 * track becomes the previous track, and any in-progress recording is cleared. Map and theme URIs
 * and NTRIP fields overwrite the current values only when the project has them. A toast confirms
 * the load.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun applyLoadedProject(
    project: AppProject,
    sharedPrefs: SharedPreferences,
    context: Context,
    projectNameState: MutableState<String>,
    epsgCodeState: MutableState<String>,
    mapOffsetXState: MutableState<Float>,
    mapOffsetYState: MutableState<Float>,
    altitudeOffsetState: MutableState<Float>,
    isCalibrationEnabledState: MutableState<Boolean>,
    calOffsetXState: MutableState<Float>,
    calOffsetYState: MutableState<Float>,
    recordingIntervalState: MutableState<Float>,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    userPolygonsState: MutableState<List<List<Location>>>,
    mapUriState: MutableState<Uri?>,
    themeUriState: MutableState<Uri?>,
    mapTypeState: MutableState<MapType>
) {
    projectNameState.value = project.name
    epsgCodeState.value = project.epsgCode
    mapOffsetXState.value = project.mapOffsetX
    mapOffsetYState.value = project.mapOffsetY
    altitudeOffsetState.value = project.altitudeOffset
    isCalibrationEnabledState.value = project.isCalibrationEnabled
    calOffsetXState.value = project.calOffsetX
    calOffsetYState.value = project.calOffsetY
    recordingIntervalState.value = project.recordingInterval

    // Rebuild platform Location objects from the serialized project data
    val deepCopiedTracks = project.tracks.map { loc ->
        Location("project").apply {
            // Only these six fields are copied, and the provider is fixed to "project"; any other
            // Location data, such as speed, stays unset.
            latitude = loc.latitude; longitude = loc.longitude; altitude = loc.altitude; time = loc.time; accuracy = loc.accuracy; bearing = loc.bearing
        }
    }
    previousTrackState.value = deepCopiedTracks
    // Clearing the live recording keeps points from an earlier session from mixing with the loaded
    // track.
    recordingTrackState.value = emptyList()

    // Each POI keeps its name and icon index but gets its own copied Location.
    val deepCopiedPois = project.pois.map { point ->
        val loc = point.location
        val deepCopiedLoc = Location("project").apply {
            latitude = loc.latitude; longitude = loc.longitude; altitude = loc.altitude; time = loc.time; accuracy = loc.accuracy; bearing = loc.bearing
        }
        PoiPoint(deepCopiedLoc, point.name, point.iconIndex)
    }
    poiListState.value = deepCopiedPois

    // The nested map keeps both polygon order and vertex order, and an empty polygon stays an
    // empty list.
    val deepCopiedPolygons = project.polygons.map { polygon ->
        polygon.map { loc ->
            Location("project").apply {
                latitude = loc.latitude; longitude = loc.longitude; altitude = loc.altitude; time = loc.time; accuracy = loc.accuracy; bearing = loc.bearing
            }
        }
    }
    userPolygonsState.value = deepCopiedPolygons

    // A null URI leaves the current map or theme in place rather than clearing it.
    project.mapUri?.let { mapUriState.value = Uri.parse(it) }
    project.themeUri?.let { themeUriState.value = Uri.parse(it) }
    mapTypeState.value = project.mapType

    // One batched edit persists the scalar settings, and apply() writes them asynchronously.
    // map_type is read from the state set just above, so it is the name of project.mapType.
    sharedPrefs.edit()
        .putString("project_name", project.name)
        .putString("epsg_code", project.epsgCode)
        .putFloat("map_offset_x", project.mapOffsetX)
        .putFloat("map_offset_y", project.mapOffsetY)
        .putFloat("altitude_offset", project.altitudeOffset)
        .putBoolean("is_calibrated", project.isCalibrationEnabled)
        .putFloat("cal_offset_x", project.calOffsetX)
        .putFloat("cal_offset_y", project.calOffsetY)
        .putFloat("recording_interval", project.recordingInterval)
        .putString("map_type", mapTypeState.value.name)
        .apply()

    // Each NTRIP field is written in its own edit only when present. A project without these
    // fields keeps the previously stored connection settings.
    project.ntripServer?.let { sharedPrefs.edit().putString("ntrip_server", it).apply() }
    project.ntripPort?.let { sharedPrefs.edit().putString("ntrip_port", it).apply() }
    project.ntripUser?.let { sharedPrefs.edit().putString("ntrip_user", it).apply() }
    project.ntripPassword?.let { sharedPrefs.edit().putString("ntrip_password", it).apply() }
    project.ntripMountpoint?.let { sharedPrefs.edit().putString("ntrip_mountpoint", it).apply() }

    Toast.makeText(context, "프로젝트 '${project.name}'를 불러왔습니다.", Toast.LENGTH_SHORT).show()
}
