/*
 * Saves only the POI list as a GPX file at a content URI. The generated string is written as UTF-8
 * with no byte-order mark, and success or failure is reported in a long toast on the main thread.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POI情報をGPXファイルとして保存する。 */
internal suspend fun savePoiGpxFile(
    context: Context,
    uri: Uri,
    poiList: MutableState<List<PoiPoint>>,
) {
    try {
        val gpxString = createGpxPoiString(poiList.value)
        // When the resolver returns no stream, nothing is written and no exception is raised.
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            outputStream.write(gpxString.toByteArray(Charsets.UTF_8))
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(context, R.string.poi_gpx_save_success, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.poi_gpx_save_error, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
