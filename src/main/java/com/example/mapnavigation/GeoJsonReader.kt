/*
 * Turns GeoJSON text into the app's styled reference lines and polygons. It uses simplestyle
 * properties when a feature has them and defaults when it does not. The whole stream is read into
 * one JSON object first, so a file that is not valid JSON fails before any feature is added. The
 * caller receives both lists at once, and an empty pair when no feature has a supported geometry.
 */
package com.example.mapnavigation

import android.graphics.Color
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import org.mapsforge.core.model.LatLong

// simplestyle 기본값: 선/면 색 #555555, 선 두께 2
private val defaultStroke = Color.parseColor("#555555")
/**
 * The leading 66 is the alpha byte, 102 out of 255, so the default fill is a see-through version
 * of the stroke grey.
 */
private val defaultFill = Color.parseColor("#66555555")

/**
 * Reads a GeoJSON FeatureCollection (or a single Feature) into reference lines and polygons.
 * LineString / MultiLineString become StyledPolyline, Polygon / MultiPolygon a StyledPolygon of
 * the outer ring; colours come from the feature's "stroke" / "fill" properties and the width from
 * "stroke-width". Other geometry types are skipped.
 */
fun parseGeoJson(inputStream: InputStream): Pair<List<StyledPolyline>, List<StyledPolygon>> {
    val root = JSONObject(inputStream.bufferedReader().use { it.readText() })
    // A root without a "features" array is treated as one Feature, so a lone Feature object still
    // loads.
    val features = root.optJSONArray("features")?.let { arr -> List(arr.length()) { arr.getJSONObject(it) } } ?: listOf(root)
    val lines = mutableListOf<StyledPolyline>()
    val polygons = mutableListOf<StyledPolygon>()
    for (feature in features) {
        // A feature without a geometry object is skipped rather than failing the whole file.
        val geometry = feature.optJSONObject("geometry") ?: continue
        // Missing properties become an empty object, so every style lookup below falls back to its
        // default.
        val props = feature.optJSONObject("properties") ?: JSONObject()
        val stroke = parseGeoJsonColor(props.optString("stroke"), defaultStroke)
        val fill = parseGeoJsonColor(props.optString("fill"), defaultFill)
        // A width absent from the properties gives 2.0, the simplestyle default.
        val width = props.optDouble("stroke-width", 2.0).toFloat()
        // Unlike geometry and properties, a missing coordinates array or type throws, which aborts
        // the whole parse.
        val coords = geometry.getJSONArray("coordinates")
        when (geometry.getString("type")) {
            "LineString" -> lines.add(StyledPolyline(coords.toLatLongs(), stroke, width))
            "MultiLineString" -> for (i in 0 until coords.length()) lines.add(StyledPolyline(coords.getJSONArray(i).toLatLongs(), stroke, width))
            "Polygon" -> polygons.add(StyledPolygon(coords.getJSONArray(0).toLatLongs(), stroke, fill, width))
            "MultiPolygon" -> for (i in 0 until coords.length()) {
                // Each member of a MultiPolygon becomes a separate StyledPolygon with the
                // feature's single style.
                polygons.add(StyledPolygon(coords.getJSONArray(i).getJSONArray(0).toLatLongs(), stroke, fill, width))
            }
        }
    }
    // Lines and polygons keep the order of the features in the file.
    return Pair(lines, polygons)
}

// GeoJSON 좌표는 [경도, 위도] 순서
private fun JSONArray.toLatLongs(): List<LatLong> =
    List(length()) { getJSONArray(it).let { p -> LatLong(p.getDouble(1), p.getDouble(0)) } }
