/*
 * Merges a parsed DXF result into the map state. Its lines and polygons are appended to the
 * existing layers, and each point becomes a POI. It then shows a short toast with the three
 * counts.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

fun loadDxfData(
    dxfData: DxfParser.DxfData,
    context: Context,
    dxfLines: MutableState<List<List<LatLong>>>,
    dxfPolygons: MutableState<List<List<LatLong>>>,
    poiList: MutableState<List<PoiPoint>>
) {
    dxfLines.value = dxfLines.value + dxfData.lines
    dxfPolygons.value = dxfPolygons.value + dxfData.polygons
    // 점(Point)도 PoiPoint로 추가
    val timestamp = System.currentTimeMillis()
    // Each point destructures into position, name and altitude.
    val dxfPois = dxfData.points.mapIndexed { idx, (latLong, name, alt) ->
        val cleanName = if (name.isBlank()) "DXF Point" else name
        PoiPoint(
            Location("DXF").apply {
                latitude = latLong.latitude
                longitude = latLong.longitude
                altitude = alt
                // Adding the index to one shared timestamp gives each POI a distinct time, so the
                // third point gets timestamp + 2.
                time = timestamp + idx
            },
            cleanName
        )
    }
    poiList.value = poiList.value + dxfPois
    Toast.makeText(context, "DXF를 불러왔습니다. (선: ${dxfData.lines.size}, 면: ${dxfData.polygons.size}, 점: ${dxfData.points.size})", Toast.LENGTH_SHORT).show()
}
