/*
 * Reads a GPX stream, projects its track and waypoint coordinates from WGS84 longitude/latitude
 * into a transverse Mercator system picked by code, and writes them out as an R12 ASCII DXF
 * drawing. convertWithColors drives the whole flow. parseGpx builds Track and Waypoint lists, and
 * project sends every point through one shared CoordinateTransform. The bounds of all projected
 * points then fill the header, and the HEADER, TABLES, empty BLOCKS and ENTITIES sections are
 * written in that order through writeEntry. The only state kept between calls is the factories,
 * the WGS84 system and the definition table.
 */
package com.example.mapnavigation

import android.util.Xml
import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.Locale
import kotlin.math.abs
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.xmlpull.v1.XmlPullParser

class GpxToDxfConverter {

    private val crsFactory = CRSFactory()
    private val transFactory = CoordinateTransformFactory()
    /**
     * Source system in longitude/latitude order, so project passes lon as x and lat as y.
     */
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs")

    /**
     * Keys are bare code strings without the "EPSG:" prefix; convertWithColors falls back to the
     * "5186" entry for any key not listed here.
     */
    private val epsgDefs = mapOf(
        "5174" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5175" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=550000 +ellps=bessel +units=m +no_defs",
        "5176" to "+proj=tmerc +lat_0=38 +lon_0=129.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5177" to "+proj=tmerc +lat_0=38 +lon_0=131.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "5181" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=500000 +ellps=GRS80 +units=m +no_defs",
        "5185" to "+proj=tmerc +lat_0=38 +lon_0=125 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5186" to "+proj=tmerc +lat_0=38 +lon_0=127 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5187" to "+proj=tmerc +lat_0=38 +lon_0=129 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5188" to "+proj=tmerc +lat_0=38 +lon_0=131 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs",
        "5189" to "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=1 +x_0=200000 +y_0=600000 +ellps=GRS80 +units=m +no_defs"
    )

    /**
     * Color arguments are written as DXF color numbers (group 62). The LAYER table swaps values
     * outside 1..255 for 7, while the entities write the value exactly as given. writer.use closes
     * outputStream when done, but inputStream is left open.
     */
    fun convertWithColors(
        inputStream: InputStream,
        outputStream: OutputStream,
        epsgCode: String,
        textSize: Double,
        trackColor: Int,
        pointColor: Int,
        textColor: Int
    ) {
        val (tracks, waypoints) = parseGpx(inputStream)
        // An unknown code such as "9999" still gives a system named "EPSG:9999", but it carries
        // the 5186 parameters.
        val defString = epsgDefs[epsgCode] ?: epsgDefs["5186"]!!
        val dstCrs = crsFactory.createFromParameters("EPSG:$epsgCode", defString)
        val transform = transFactory.createTransform(wgs84, dstCrs)

        // --- 데이터 준비 및 좌표 변환 ---
        val dxfTracks = tracks.mapNotNull { track ->
            if (track.points.isEmpty()) return@mapNotNull null
            // Only the track name marks a track as a polygon, with a case-insensitive match on
            // "Polygon"; this becomes the POLYLINE closed flag.
            val isPoly = track.name?.contains("Polygon", ignoreCase = true) == true
            // A polygon whose first and last points match within 1e-9 degrees loses its repeated
            // last point, because the closed flag already joins the ends. For example A,B,C,A
            // becomes A,B,C.
            val points = if (isPoly && track.points.size > 2) {
                val f = track.points.first()
                val l = track.points.last()
                if (abs(f.lat - l.lat) < 1e-9 && abs(f.lon - l.lon) < 1e-9) track.points.dropLast(1) else track.points
            } else track.points
            // The check runs after the drop, so a three-point polygon A,B,A shrinks to A,B and is
            // still kept as a closed two-vertex polyline.
            if (points.size < 2) return@mapNotNull null
            DxfTrack(points.map { project(transform, it) }, isPoly)
        }

        // An unnamed waypoint gets an empty name, which later skips its TEXT entity but keeps its
        // POINT.
        val dxfPoints = waypoints.map { DxfLabeledPoint(project(transform, it), it.name ?: "") }

        // 도면 경계 계산 (EXTMIN/EXTMAX)
        val allPts = (dxfTracks.flatMap { it.points } + dxfPoints.map { it.pos })
        val minX = allPts.minOfOrNull { it.x } ?: 0.0
        val minY = allPts.minOfOrNull { it.y } ?: 0.0
        val minZ = allPts.minOfOrNull { it.z } ?: 0.0
        val maxX = allPts.maxOfOrNull { it.x } ?: 0.0
        val maxY = allPts.maxOfOrNull { it.y } ?: 0.0
        val maxZ = allPts.maxOfOrNull { it.z } ?: 0.0

        // A NaN, zero or negative size becomes 1.0; the same value feeds $TEXTSIZE, the STYLE
        // table and every TEXT entity.
        val safeTextSize = if (textSize.isNaN() || textSize <= 0) 1.0 else textSize

        // --- 전역 레이어 및 스타일 정의 ---
        val charset = runCatching { Charset.forName("EUC-KR") }.getOrElse { Charset.forName("MS949") }
        val writer = outputStream.writer(charset).buffered()

        writer.use { out ->
            // 1. HEADER 섹션
            out.writeEntry(0, "SECTION")
            out.writeEntry(2, "HEADER")
            out.writeEntry(9, "\$ACADVER")
            // AC1009 limits the file to R12 entity forms, which is why the entities below use
            // POLYLINE/VERTEX/SEQEND and TEXT.
            out.writeEntry(1, "AC1009")   // R12 포맷
            out.writeEntry(9, "\$DWGCODEPAGE")
            out.writeEntry(3, "ANSI_949") // 한글 호환
            out.writeEntry(9, "\$INSBASE")
            out.writeEntry(10, formatCoord(0.0))
            out.writeEntry(20, formatCoord(0.0))
            out.writeEntry(30, formatCoord(0.0))
            out.writeEntry(9, "\$EXTMIN")
            out.writeEntry(10, formatCoord(minX))
            out.writeEntry(20, formatCoord(minY))
            out.writeEntry(30, formatElevation(minZ))
            out.writeEntry(9, "\$EXTMAX")
            out.writeEntry(10, formatCoord(maxX))
            out.writeEntry(20, formatCoord(maxY))
            out.writeEntry(30, formatElevation(maxZ))
            out.writeEntry(9, "\$LIMMIN")
            out.writeEntry(10, formatCoord(minX))
            out.writeEntry(20, formatCoord(minY))
            out.writeEntry(9, "\$LIMMAX")
            out.writeEntry(10, formatCoord(maxX))
            out.writeEntry(20, formatCoord(maxY))
            out.writeEntry(9, "\$TEXTSTYLE")
            out.writeEntry(7, TEXT_STYLE)
            out.writeEntry(9, "\$TEXTSIZE")
            out.writeEntry(40, formatCoord(safeTextSize))
            out.writeEntry(9, "\$CLAYER")
            out.writeEntry(8, "0")
            out.writeEntry(0, "ENDSEC")

            // 2. TABLES 섹션 (LTYPE, LAYER, STYLE)
            out.writeEntry(0, "SECTION")
            out.writeEntry(2, "TABLES")

            // LTYPE Table
            out.writeEntry(0, "TABLE")
            out.writeEntry(2, "LTYPE")
            // Group 70 gives the entry count of the table, so it must match the single CONTINUOUS
            // line type written below.
            out.writeEntry(70, 1) // Max entries
            out.writeEntry(0, "LTYPE")
            out.writeEntry(2, "CONTINUOUS")
            out.writeEntry(70, 0)
            out.writeEntry(3, "Solid line")
            out.writeEntry(72, 65) // Alignment code
            out.writeEntry(73, 0)  // Number of dash elements
            out.writeEntry(40, formatCoord(0.0)) // Total pattern length
            out.writeEntry(0, "ENDTAB")

            // LAYER Table
            out.writeEntry(0, "TABLE")
            out.writeEntry(2, "LAYER")
            // The count of four matches layerList. Layer "0" always gets color 7, and the other
            // three take the caller's colors.
            out.writeEntry(70, 4)
            val layerList = listOf("0" to 7, LAYER_TRACK to trackColor, LAYER_POINTS to pointColor, LAYER_TEXT to textColor)
            layerList.forEach { (ln, lc) ->
                out.writeEntry(0, "LAYER")
                out.writeEntry(2, ln)
                out.writeEntry(70, 0)
                out.writeEntry(62, if (lc in 1..255) lc else 7)
                out.writeEntry(6, "CONTINUOUS")
            }
            out.writeEntry(0, "ENDTAB")

            // STYLE Table (텍스트 규격 설정)
            out.writeEntry(0, "TABLE")
            out.writeEntry(2, "STYLE")
            out.writeEntry(70, 1)
            out.writeEntry(0, "STYLE")
            // The style name must match the $TEXTSTYLE header value and the style that each TEXT
            // entity names.
            out.writeEntry(2, TEXT_STYLE)
            out.writeEntry(70, 0)
            out.writeEntry(40, formatCoord(0.0))
            out.writeEntry(41, formatCoord(1.0))
            out.writeEntry(50, formatCoord(0.0))
            out.writeEntry(71, 0)
            out.writeEntry(42, formatCoord(safeTextSize))
            out.writeEntry(3, "txt")
            out.writeEntry(4, "") // Bigfont name
            out.writeEntry(0, "ENDTAB")
            out.writeEntry(0, "ENDSEC")

            // 3. BLOCKS 섹션 (빈 섹션)
            out.writeEntry(0, "SECTION")
            out.writeEntry(2, "BLOCKS")
            out.writeEntry(0, "ENDSEC")

            // 4. ENTITIES 섹션 (객체 생성 - R12 Entity Style)
            out.writeEntry(0, "SECTION")
            out.writeEntry(2, "ENTITIES")

            // 4-1. POLYLINE & VERTEX
            dxfTracks.forEach { track ->
                val isZ = track.points.any { abs(it.z) > 1e-9 }
                var flag = 0
                if (track.isClosed) flag = flag or 1
                if (isZ) flag = flag or 8 // 3D Polyline

                out.writeEntry(0, "POLYLINE")
                out.writeEntry(8, LAYER_TRACK)
                out.writeEntry(62, trackColor)
                out.writeEntry(66, 1) // Vertex follows flag
                // The POLYLINE's own position stays at zero; the VERTEX records that follow carry
                // the actual coordinates.
                out.writeEntry(10, formatCoord(0.0)) // Dummy point
                out.writeEntry(20, formatCoord(0.0))
                out.writeEntry(30, formatCoord(0.0))
                out.writeEntry(70, flag)

                track.points.forEach { pt ->
                    out.writeEntry(0, "VERTEX")
                    out.writeEntry(8, LAYER_TRACK)
                    out.writeEntry(10, formatCoord(pt.x))
                    out.writeEntry(20, formatCoord(pt.y))
                    out.writeEntry(30, formatElevation(pt.z))
                    out.writeEntry(70, if (isZ) 32 else 0)
                }
                // SEQEND ends the vertex run. Without it the next entity would be read as part of
                // this polyline.
                out.writeEntry(0, "SEQEND")
                out.writeEntry(8, LAYER_TRACK)
            }

            // 4-2. POINT & TEXT (텍스트와 점 생성 - R12에서는 TEXT 사용)
            dxfPoints.forEach { dp ->
                out.writeEntry(0, "POINT")
                out.writeEntry(8, LAYER_POINTS)
                out.writeEntry(62, pointColor)
                out.writeEntry(10, formatCoord(dp.pos.x))
                out.writeEntry(20, formatCoord(dp.pos.y))
                out.writeEntry(30, formatElevation(dp.pos.z))

                // The label sits at the same insertion point as its POINT, on its own layer and in
                // its own color.
                if (dp.name.isNotEmpty()) {
                    out.writeEntry(0, "TEXT")
                    out.writeEntry(8, LAYER_TEXT)
                    out.writeEntry(62, textColor)
                    out.writeEntry(10, formatCoord(dp.pos.x))
                    out.writeEntry(20, formatCoord(dp.pos.y))
                    out.writeEntry(30, formatElevation(dp.pos.z))
                    out.writeEntry(40, formatCoord(safeTextSize))
                    out.writeEntry(1, sanitizeText(dp.name))
                    out.writeEntry(7, TEXT_STYLE)
                }
            }

            out.writeEntry(0, "ENDSEC")
            out.writeEntry(0, "EOF")
            out.flush()
        }
    }

    // --- 내부 지원 함수 ---

    private fun project(transform: CoordinateTransform, wp: Waypoint): DxfXYZ {
        // ProjCoordinate takes x then y, so longitude comes first to match the longlat source
        // system.
        val sc = ProjCoordinate(wp.lon, wp.lat)
        val dc = ProjCoordinate()
        transform.transform(sc, dc)
        // A non-finite elevation is written as 0, so NaN never reaches the formatted output or the
        // extents.
        val z = if (wp.ele.isNaN() || wp.ele.isInfinite()) 0.0 else wp.ele
        return DxfXYZ(dc.x, dc.y, z)
    }

    /**
     * DXF group pairs take up two lines, code then value, each ended with CRLF.
     */
    private fun BufferedWriter.writeEntry(code: Int, value: Any) {
        write(code.toString()); write("\r\n")
        write(value.toString()); write("\r\n")
    }

    /**
     * Locale.US forces a '.' decimal separator whatever the device locale is; coordinates get six
     * decimals and elevations three.
     */
    private fun formatCoord(v: Double) = String.format(Locale.US, "%.6f", v)
    private fun formatElevation(v: Double) = String.format(Locale.US, "%.3f", v)

    private fun sanitizeText(raw: String): String {
        // Each group value has to fit on one line, so line breaks become spaces; a raw newline
        // would shift every following code/value pair. The text is then cut to 250 characters.
        var s = raw.replace('\r', ' ').replace('\n', ' ').trim()
        if (s.length > 250) s = s.substring(0, 250) // 250자로 자름
        return s
    }

    private fun parseGpx(inputStream: InputStream): Pair<List<Track>, List<Waypoint>> {
        val tracks = mutableListOf<Track>()
        val waypoints = mutableListOf<Waypoint>()
        val parser = Xml.newPullParser()
        // With namespaces on, parser.name returns local names, so tags such as "trkpt" match
        // whatever prefix the file uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(inputStream, null)
        var event = parser.eventType
        var currentPoints = mutableListOf<Waypoint>()
        var currentName: String? = null
        var inTrk = false
        var currentWpt: Waypoint? = null
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "trk" -> { inTrk = true; currentPoints = mutableListOf(); currentName = null }
                    "wpt", "trkpt" -> {
                        // A missing or unparsable lat/lon quietly becomes 0.0 instead of skipping
                        // the point.
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: 0.0
                        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: 0.0
                        currentWpt = Waypoint(lat, lon)
                    }
                    "name" -> if (inTrk || currentWpt != null) {
                        // nextText moves the parser onto the closing name tag, and the loop's
                        // next() then steps past it.
                        val name = parser.nextText()
                        if (inTrk && currentWpt == null) currentName = name.trim()
                        else currentWpt?.let { currentWpt = it.copy(name = name.trim()) }
                    }
                    "ele" -> currentWpt?.let { currentWpt = it.copy(ele = parser.nextText().trim().toDoubleOrNull() ?: 0.0) }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "trk" -> { if (currentPoints.isNotEmpty()) tracks.add(Track(currentName, currentPoints)); inTrk = false }
                    "wpt" -> { currentWpt?.let { waypoints.add(it) }; currentWpt = null }
                    "trkpt" -> { currentWpt?.let { currentPoints.add(it) }; currentWpt = null }
                }
            }
            // The loop runs until END_DOCUMENT; malformed XML throws from next() and aborts the
            // conversion before any output is written.
            event = parser.next()
        }
        return Pair(tracks, waypoints)
    }

    /**
     * These names connect the LAYER and STYLE tables to the group 8 and group 7 values on the
     * entities, so any change must stay consistent across both.
     */
    companion object {
        private const val LAYER_POINTS = "GPX_POINTS"
        private const val LAYER_TEXT = "GPX_TEXT"
        private const val LAYER_TRACK = "GPX_TRACK"
        private const val TEXT_STYLE = "STANDARD"
    }
}
