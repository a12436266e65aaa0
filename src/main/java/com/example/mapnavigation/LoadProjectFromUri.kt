/*
 * Reads a project JSON document from a content URI, parses it with Gson into an AppProject and
 * passes it to applyLoadedProject, which fills the many state holders given here. Stream reading
 * and parsing run on the caller's dispatcher; only applying the project or reporting an error is
 * switched to Dispatchers.Main. Any exception, including a malformed JSON or an unreadable stream,
 * ends in showLoadError instead of propagating.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadProjectFromUri(
    context: Context,
    uri: Uri,
    gson: Gson,
    sharedPrefs: SharedPreferences,
    projectName: MutableState<String>,
    epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    mapUri: MutableState<Uri?>,
    themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>
) {
    try {
        // If the resolver returns null, the use block is skipped and the function returns without
        // applying a project or showing an error.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val project = inputStream.bufferedReader().use { reader ->
                gson.fromJson(reader.readText(), AppProject::class.java)
            }
            withContext(Dispatchers.Main) {
                applyLoadedProject(
                    project, sharedPrefs, context, projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset,
                    isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack, recordingTrack,
                    poiList, userPolygons, mapUri, themeUri, mapType
                )
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // The stack trace is printed first, then the error is shown on the main dispatcher, as a
        // successful load is.
        withContext(Dispatchers.Main) {
            showLoadError(context, e)
        }
    }
}
