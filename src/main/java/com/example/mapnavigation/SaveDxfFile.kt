/*
 * Exports the earlier and currently recorded track, the POIs and the user polygons to a DXF file
 * at a content URI. Everything is first turned into one in-memory GPX string, which
 * GpxToDxfConverter reads as a stream along with the EPSG code, text size and three colors from
 * Compose state. The outcome is shown in a long toast on the main thread.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** DXFファイルを保存する。 */
internal suspend fun saveDxfFile(
    context: Context,
    uri: Uri,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    userPolygons: MutableState<List<List<Location>>>,
    dxfEpsg: MutableState<String>,
    dxfTextSize: MutableState<Float>,
    dxfTrackColor: MutableState<Int>,
    dxfPointColor: MutableState<Int>,
    dxfTextColor: MutableState<Int>,
) {
    try {
        // The earlier track comes first, and the points being recorded follow it in one list.
        val trackList = previousTrack.value + recordingTrack.value
        val gpxString = createFullGpxString(trackList, poiList.value, userPolygons.value)
        val inputStream = ByteArrayInputStream(gpxString.toByteArray(Charsets.UTF_8))
        // use closes the output stream even if conversion throws; a null stream skips conversion
        // entirely.
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            GpxToDxfConverter().convertWithColors(
                inputStream,
                outputStream,
                dxfEpsg.value,
                dxfTextSize.value.toDouble(),
                dxfTrackColor.value,
                dxfPointColor.value,
                dxfTextColor.value,
            )
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(context, R.string.dxf_save_success, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Errors from building the GPX, opening the stream or converting all end here.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.dxf_save_error, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
