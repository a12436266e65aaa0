/*
 * Saves the POI list as a CSV file at a content URI. The text is built from the POIs and the EPSG
 * code, then written as UTF-8 behind a byte-order mark, and the result is reported in a long toast
 * on the main thread.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POI情報をCSVファイルとして保存する。 */
internal suspend fun savePoiCsvFile(
    context: Context,
    uri: Uri,
    poiList: MutableState<List<PoiPoint>>,
    epsgCode: MutableState<String>,
) {
    try {
        val csvString = createCsvPoiString(poiList.value, epsgCode.value)
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            // UTF-8 BOM
            outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
            // The output therefore begins EF BB BF, with the CSV text directly after it.
            outputStream.write(csvString.toByteArray(Charsets.UTF_8))
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(context, R.string.csv_save_success, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // The exception message is inserted into the error string shown to the user.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(context, context.getString(R.string.csv_save_error, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
