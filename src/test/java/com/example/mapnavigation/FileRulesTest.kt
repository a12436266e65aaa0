/*
 * Tests the text formats under the file jobs without any UI: the GPX writers and parser round
 * trip, the DXF parser across the Korean projected systems, the GPX-to-DXF converter and the CSV
 * writer. Converter output is checked by pairing each DXF group code with its value, then looking
 * up groups inside one entity. The tests run under the Android runner only because Location is an
 * Android class.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The fixed time of 1000 ms is what the CSV test reads back as 1970-01-01T00:00:01Z.
 */
private fun loc(lat: Double, lon: Double, alt: Double = 0.0) =
    Location("gps").apply { latitude = lat; longitude = lon; altitude = alt; time = 1000L }

/** The rules under the file jobs: GPX, DXF and CSV texts. */
@RunWith(AndroidJUnit4::class)
class FileRulesTest {
    @Test
    fun gpxRoundTripKeepsTrackPolygonAndWaypointNamesAndSymbols() {
        // The first point carries an altitude of 12.5 to check that elevation survives the round
        // trip.
        val track = listOf(loc(37.5, 127.0, 12.5), loc(37.6, 127.1))
        val square = listOf(loc(37.0, 127.0), loc(37.0, 127.1), loc(37.1, 127.1))
        val (points, _) = parseGpx(createGpxTrackString(track, listOf(square)).byteInputStream())
        // The polygon comes back closed: its first point is repeated at the end.
        assertEquals(listOf(37.5, 37.6, 37.0, 37.0, 37.1, 37.0), points.map { it.latitude })
        assertEquals(12.5, points[0].altitude, 1e-9)

        // A name with XML-special characters must be escaped when written and restored when read;
        // the altitude of 3.0 must come back too.
        val pois = listOf(PoiPoint(loc(37.5, 127.0, 3.0), "A&B <1>", 4), PoiPoint(loc(37.6, 127.1), "우물", 1))
        val (_, read) = parseGpx(createGpxPoiString(pois).byteInputStream())
        assertEquals(listOf(Triple("A&B <1>", 4, 3.0), Triple("우물", 1, 0.0)), read.map { Triple(it.name, it.iconIndex, it.location.altitude) })
    }

    @Test
    fun dxfParserReadsLinesPolygonsAndMergesTextsWithPointsInEpsg5186() {
        // Covers each entity kind. A LINE and an open LWPOLYLINE (70 = 0) are lines; a closed
        // LWPOLYLINE and a POLYLINE with VERTEX entities (70 = 1) are polygons. There is a POINT
        // with elevation, a TEXT 3 cm from it and a TEXT far from anything.
        val dxf = listOf(
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "0", "10", "200000", "20", "600000", "11", "200100", "21", "600000",
            "0", "LWPOLYLINE", "70", "1", "10", "200000", "20", "600000", "10", "200010", "20", "600000", "10", "200010", "20", "600010",
            "0", "LWPOLYLINE", "70", "0", "10", "200000", "20", "600000", "10", "200020", "20", "600000",
            "0", "POLYLINE", "66", "1", "70", "1", "0", "VERTEX", "10", "200000", "20", "600000",
            "0", "VERTEX", "10", "200030", "20", "600000", "0", "VERTEX", "10", "200030", "20", "600030", "0", "SEQEND",
            "0", "POINT", "10", "200000", "20", "600000", "30", "12.5",
            "0", "TEXT", "10", "200000.03", "20", "600000", "1", "기준점",
            "0", "TEXT", "10", "200500", "20", "600500", "30", "7", "1", "외딴",
            "0", "ENDSEC", "0", "EOF"
        ).joinToString("\r\n")
        // Encoded as CP949, because the TEXT values are Korean.
        val data = DxfParser().parse(dxf.toByteArray(charset("CP949")).inputStream(), "5186")
        // The LINE and the open LWPOLYLINE give 2 points each; both closed shapes give their 3
        // vertices without a repeated first point.
        assertEquals(listOf(2, 2), data.lines.map { it.size })
        assertEquals(listOf(3, 3), data.polygons.map { it.size })
        // (200000, 600000) is the origin of EPSG:5186: 38°N 127°E.
        assertEquals(38.0, data.lines[0][0].latitude, 1e-9)
        assertEquals(127.0, data.lines[0][0].longitude, 1e-9)
        // 100 m east of the origin moves the longitude past 127.001.
        assertTrue(data.lines[0][1].longitude > 127.001)
        // The TEXT 3 cm from the POINT merges with it, taking its name from the text and 12.5 from
        // the point. The far TEXT becomes its own point with elevation 7.
        assertEquals(listOf("기준점" to 12.5, "외딴" to 7.0), data.points.map { it.name to it.altitude })
        // 500 m north of the origin gives about 38.0045°N.
        assertEquals(38.0045, data.points[1].position.latitude, 1e-3)
    }

    @Test
    fun eachBeltAndBesselSystemHasItsOwnOriginBothWays() {
        // (200000, 500000) is 38°N on the belt's own meridian; lowercase MTEXT codes are stripped too.
        val origin = listOf("0", "SECTION", "2", "ENTITIES", "0", "MTEXT", "10", "200000", "20", "500000",
            "1", "\\fArial|b0;\\H2.5x;Origin", "0", "ENDSEC", "0", "EOF").joinToString("\r\n")
        // Each code maps the same (200000, 500000) to 38°N on a different meridian, at the
        // longitudes listed.
        for ((code, lon) in listOf("2096" to 129.0028902777778, "2098" to 125.0028902777778, "5174" to 127.0028902777778)) {
            val point = DxfParser().parse(origin.byteInputStream(), code).points.single()
            assertEquals(code, 38.0, point.position.latitude, 1e-9)
            assertEquals(code, lon, point.position.longitude, 1e-9)
            assertEquals("Origin", point.name)
        }
        // The reverse direction: a waypoint at 38°N on a system's meridian must be written as X
        // 200000 with that system's Y, 550000 for 5175 and 500000 for the others.
        for ((code, lon, y) in listOf(Triple("5174", 127.0028902777778, "500000"), Triple("5175", 127.0028902777778, "550000"),
            Triple("5177", 131.0028902777778, "500000"))) {
            val out = ByteArrayOutputStream()
            // After the EPSG code come the text height and then the track, point and text colours,
            // as the layer check in the next test shows.
            GpxToDxfConverter().convertWithColors(createFullGpxString(emptyList(), listOf(PoiPoint(loc(38.0, lon), "P", 1)), emptyList())
                .byteInputStream(), out, code, 2.5, 1, 2, 3)
            assertTrue(code, out.toString("EUC-KR").contains("10\r\n200000.000000\r\n20\r\n$y.000000"))
        }
    }

    @Test
    fun gpxToDxfWritesLayersColoursAndClosedPolygons() {
        val gpx = createFullGpxString(
            listOf(loc(38.0, 127.0, 5.0), loc(38.001, 127.0)),
            listOf(PoiPoint(loc(38.0, 127.0), "기준점\n1", 2), PoiPoint(loc(38.0, 127.001), "", 1)),
            listOf(listOf(loc(38.0, 127.0), loc(38.0, 127.001), loc(38.001, 127.001)))
        )
        val out = ByteArrayOutputStream()
        // Track colour 0 and point colour 300 lie outside 1..255 and must be replaced; text colour
        // 3 stays.
        GpxToDxfConverter().convertWithColors(gpx.byteInputStream(), out, "5186", 2.5, 0, 300, 3)
        // Splits on CRLF and pairs each group code with the value on the next line; a trailing odd
        // line is dropped.
        val pairs = out.toString("EUC-KR").split("\r\n").chunked(2).filter { it.size == 2 }.map { it[0] to it[1] }
        // Indices of the pairs that start an entity of the given type.
        fun entities(type: String) = pairs.indices.filter { pairs[it] == ("0" to type) }
        // The value of the first group with this code inside the entity, stopping at the next 0
        // group that starts another entity.
        fun groupAfter(i: Int, code: String) = pairs.drop(i + 1).takeWhile { it.first != "0" }.first { it.first == code }.second

        // Layer colours outside 1..255 become 7.
        assertEquals(listOf("0" to "7", "GPX_TRACK" to "7", "GPX_POINTS" to "7", "GPX_TEXT" to "3"),
            entities("LAYER").map { groupAfter(it, "2") to groupAfter(it, "62") })
        // The track is an open 3D polyline; the polygon is closed (flag 1) without its repeated first point.
        val polylines = entities("POLYLINE")
        assertEquals(listOf("8", "1"), polylines.map { groupAfter(it, "70") })
        // Two track vertices plus the polygon's three, without the closing repeat.
        assertEquals(2 + 3, entities("VERTEX").size)
        // The first vertex is at the origin, and the track point's altitude of 5 is written with
        // three decimals.
        assertEquals(listOf("200000.000000" to "600000.000000", "5.000"),
            entities("VERTEX").first().let { listOf(groupAfter(it, "10") to groupAfter(it, "20"), groupAfter(it, "30")) })
        // Both waypoints get a POINT, even the one without a name.
        assertEquals(2, entities("POINT").size)
        // Only the named waypoint gets a TEXT, its line break made a space.
        assertEquals(listOf("기준점 1" to "2.500000"), entities("TEXT").map { groupAfter(it, "1") to groupAfter(it, "40") })
    }

    @Test
    fun csvQuotesNamesAndWritesCoordinatesInTheChosenEpsg() {
        val pois = listOf(PoiPoint(loc(38.0, 127.0, 1.5), "A, \"B\"", 2))
        val projected = createCsvPoiString(pois, "5186").lines()
        assertEquals("이름,아이콘,경도/X,위도/Y,오차,UTC시각,로컬시각,좌표타입,높이,종류", projected[0])
        // The UTC time is the fix time of 1000 ms. The local-time column after it depends on the
        // time zone, so only the prefix is checked.
        assertTrue(projected[1], projected[1].startsWith("\"A, \"\"B\"\"\",2,200000.000,600000.000,0.000,1970-01-01T00:00:01Z,"))
        // The row ends with the coordinate type, the height with three decimals and an empty kind.
        assertTrue(projected[1].endsWith(",5186,1.500,"))
        val geographic = createCsvPoiString(pois, "4326").lines()[1]
        // With 4326 the row holds longitude then latitude in degrees, with seven decimals.
        assertTrue(geographic, geographic.contains(",2,127.0000000,38.0000000,") && geographic.endsWith(",4326,1.500,"))
    }
}
