/*
 * Reads a DXF drawing as pairs of group-code and value lines, keeps LINE, LWPOLYLINE, POLYLINE,
 * POINT, TEXT and MTEXT entities, and converts their geometry from a chosen Korean projected
 * system to WGS84 latitude and longitude. parse makes a single pass over the input. readNextPair
 * loads the current pair into shared fields, and each entity branch consumes pairs until the next
 * group code 0, leaving that pair for the outer loop to dispatch. Lines and polygons are
 * transformed as they are read. Points and text labels stay in source coordinates so
 * mergePointsAndTexts can match labels to points by metric distance before they are converted.
 */
package com.example.mapnavigation

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.floor
import kotlin.math.hypot
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong

class DxfParser {

    private val crsFactory = CRSFactory()
    private val transFactory = CoordinateTransformFactory()
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromName("EPSG:4326")

    // Proj4 definitions of the supported Korean projected coordinate systems
    private val epsgDefs = mapOf(
        "2096" to "+proj=tmerc +lat_0=38 +lon_0=129.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2097" to "+proj=tmerc +lat_0=38 +lon_0=127.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
        "2098" to "+proj=tmerc +lat_0=38 +lon_0=125.0028902777778 +k=1 +x_0=200000 +y_0=500000 +ellps=bessel +units=m +no_defs",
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
     * After the transform, ProjCoordinate holds longitude in x and latitude in y, while LatLong
     * takes latitude first, so the components are swapped.
     */
    private fun toLatLong(transform: CoordinateTransform, x: Double, y: Double): LatLong {
        val srcPt = ProjCoordinate(x, y)
        val dstPt = ProjCoordinate()
        transform.transform(srcPt, dstPt)
        return LatLong(dstPt.y, dstPt.x)
    }

    /**
     * These fields hold the current group code and value; readNextPair writes them and parse reads
     * them, and a code of "0" marks the start of an entity.
     */
    private var nextCode: String? = null
    private var nextValue: String? = null

    /**
     * Reads two lines as one pair and trims both. It returns false at end of input, when a code
     * line has no value line after it, or on a read error, and any false stops parsing with
     * whatever was collected so far.
     */
    private fun readNextPair(reader: BufferedReader): Boolean {
        return try {
            nextCode = reader.readLine()?.trim()
            nextValue = reader.readLine()?.trim()
            nextCode != null && nextValue != null
        } catch (e: Exception) {
            false
        }
    }

    fun parse(inputStream: InputStream, epsgCode: String): DxfData {
        // The whole stream is held in memory and decoded as CP949.
        val rawBytes = inputStream.readBytes()
        val bufferedReader = BufferedReader(InputStreamReader(ByteArrayInputStream(rawBytes), "CP949"))
            
        val lines = mutableListOf<List<LatLong>>()
        val polygons = mutableListOf<List<LatLong>>()
        
        val rawPoints = mutableListOf<RawPoint>()
        val rawTexts = mutableListOf<RawPoint>()

        // An epsgCode missing from the table falls back to the 5186 definition, but the CRS is
        // still named after the requested code.
        val srcDef = epsgDefs[epsgCode] ?: epsgDefs["5186"]!!
        val srcCrs = crsFactory.createFromParameters("EPSG:$epsgCode", srcDef)
        val transform = transFactory.createTransform(srcCrs, wgs84)

        // Each branch returns with the pending pair being either the group code 0 of the next
        // entity or the end of input. That is why no branch reads past its own loop; only unknown
        // entities and non-zero codes advance here.
        var keepReading = readNextPair(bufferedReader)
        while (keepReading) {
            if (nextCode == "0") {
                val entityType = nextValue
                when (entityType) {
                    "LINE" -> {
                        // A coordinate that is absent, or whose value does not parse as a number,
                        // stays 0.0; Z codes are ignored.
                        var x1 = 0.0; var y1 = 0.0; var x2 = 0.0; var y2 = 0.0
                        keepReading = readNextPair(bufferedReader)
                        while (keepReading && nextCode != "0") {
                            when (nextCode) {
                                "10" -> x1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> y1 = nextValue?.toDoubleOrNull() ?: 0.0
                                "11" -> x2 = nextValue?.toDoubleOrNull() ?: 0.0
                                "21" -> y2 = nextValue?.toDoubleOrNull() ?: 0.0
                            }
                            keepReading = readNextPair(bufferedReader)
                        }
                        lines.add(listOf(toLatLong(transform, x1, y1), toLatLong(transform, x2, y2)))
                    }
                    "LWPOLYLINE" -> {
                        val vertices = mutableListOf<LatLong>()
                        var x = 0.0
                        var isClosed = false
                        keepReading = readNextPair(bufferedReader)
                        while (keepReading && nextCode != "0") {
                            when (nextCode) {
                                "70" -> {
                                    val flags = nextValue?.toIntOrNull() ?: 0
                                    isClosed = (flags and 1) != 0
                                }
                                "10" -> x = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> {
                                    val y = nextValue?.toDoubleOrNull() ?: 0.0
                                    vertices.add(toLatLong(transform, x, y))
                                }
                            }
                            keepReading = readNextPair(bufferedReader)
                        }
                        // A polyline with no vertices is dropped, and a closed one goes to
                        // polygons without its first vertex repeated.
                        if (vertices.isNotEmpty()) {
                            if (isClosed) polygons.add(vertices) else lines.add(vertices)
                        }
                    }
                    "POLYLINE" -> {
                        val vertices = mutableListOf<LatLong>()
                        var isClosed = false
                        // The header pairs up to the first code 0 supply only the flags; the
                        // vertices follow as separate VERTEX entities.
                        keepReading = readNextPair(bufferedReader)
                        while (keepReading && nextCode != "0") {
                            if (nextCode == "70") {
                                val flags = nextValue?.toIntOrNull() ?: 0
                                isClosed = (flags and 1) != 0
                            }
                            keepReading = readNextPair(bufferedReader)
                        }
                        // Each VERTEX record is read up to its own code 0, which is tested again
                        // here, so consecutive VERTEX entities chain until a different entity
                        // appears.
                        while (keepReading && nextCode == "0" && nextValue == "VERTEX") {
                            var vx = 0.0; var vy = 0.0
                            keepReading = readNextPair(bufferedReader)
                            while (keepReading && nextCode != "0") {
                                if (nextCode == "10") vx = nextValue?.toDoubleOrNull() ?: 0.0
                                else if (nextCode == "20") vy = nextValue?.toDoubleOrNull() ?: 0.0
                                keepReading = readNextPair(bufferedReader)
                            }
                            vertices.add(toLatLong(transform, vx, vy))
                        }
                        // SEQEND is consumed here; the non-zero pairs after it are skipped by the
                        // outer else branch.
                        if (keepReading && nextCode == "0" && nextValue == "SEQEND") {
                            keepReading = readNextPair(bufferedReader)
                        }
                        if (vertices.isNotEmpty()) {
                            if (isClosed) polygons.add(vertices) else lines.add(vertices)
                        }
                    }
                    "POINT", "TEXT", "MTEXT" -> {
                        // POINT, TEXT and MTEXT share one reader, and codes 3 and 1 are
                        // concatenated in file order, which joins MTEXT's extra chunks with its
                        // final part.
                        var px = 0.0; var py = 0.0; var pz = 0.0
                        var textName = ""
                        keepReading = readNextPair(bufferedReader)
                        while (keepReading && nextCode != "0") {
                            when (nextCode) {
                                "10" -> px = nextValue?.toDoubleOrNull() ?: 0.0
                                "20" -> py = nextValue?.toDoubleOrNull() ?: 0.0
                                "30" -> pz = nextValue?.toDoubleOrNull() ?: 0.0
                                "1", "3" -> textName += nextValue ?: ""
                            }
                            keepReading = readNextPair(bufferedReader)
                        }

                        // Strip MTEXT formatting codes such as "\P;" or "\fArial;"; CP949 may read
                        // their backslash as a won sign.
                        textName = Regex("[\\\\\u20A9][A-Za-z].*?;").replace(textName, "").trim()

                        // Points and labels stay in source units here because the merge tolerance
                        // is measured in those units, not in degrees.
                        if (entityType == "POINT") {
                            rawPoints.add(RawPoint(px, py, pz))
                        } else {
                            rawTexts.add(RawPoint(px, py, pz, textName))
                        }
                    }
                    else -> {
                        keepReading = readNextPair(bufferedReader)
                    }
                }
            } else {
                keepReading = readNextPair(bufferedReader)
            }
        }

        // Labels that find a nearby point are folded into it, and the rest become named points of
        // their own.
        val finalRawPoints = mergePointsAndTexts(rawPoints, rawTexts)

        // Merged points are converted only now, and z is carried through as the altitude.
        val finalPoints = finalRawPoints.map { rp ->
            DxfPoint(toLatLong(transform, rp.x, rp.y), rp.name, rp.z)
        }

        return DxfData(lines, polygons, finalPoints)
    }

    data class DxfData(
        val lines: List<List<LatLong>> = emptyList(),
        val polygons: List<List<LatLong>> = emptyList(),
        val points: List<DxfPoint> = emptyList()
    )

    data class DxfPoint(val position: LatLong, val name: String, val altitude: Double = 0.0)

    /**
     * This record keeps source coordinates; z and name are mutable so the merge can fill them in
     * on matched points.
     */
    private class RawPoint(
        val x: Double,
        val y: Double,
        var z: Double,
        var name: String = ""
    )

    // Attaches each text label to the nearest unused point within the tolerance, using a grid lookup
    private fun mergePointsAndTexts(points: List<RawPoint>, texts: List<RawPoint>): List<RawPoint> {
        /**
         * If either list is empty, the other is returned unchanged, so with no POINT entities
         * every label becomes a point.
         */
        if (points.isEmpty()) return texts
        if (texts.isEmpty()) return points
        
        /**
         * Because a cell is as wide as the tolerance, any point within the tolerance of a label
         * lies in the label's cell or one of its eight neighbours.
         */
        val cellSize = MERGE_TOLERANCE
        val grid = hashMapOf<Long, MutableList<Int>>()
        
        for (i in points.indices) {
            val p = points[i]
            // For example, x = 1.02 gives cell floor(1.02 / 0.05) = 20, and a point at x = 0.99
            // falls in cell 19; it is still searched and matches at distance 0.03.
            val ix = floor(p.x / cellSize).toLong()
            val iy = floor(p.y / cellSize).toLong()
            grid.getOrPut(key(ix, iy)) { mutableListOf() }.add(i)
        }
        
        /**
         * Each point can take at most one label. Labels are processed in file order, so an earlier
         * label claims a shared nearest point and a later one must find another point or stay
         * unmatched.
         */
        val usedPoints = BooleanArray(points.size)
        val unmatchedTexts = mutableListOf<RawPoint>()
        
        for (t in texts) {
            val tix = floor(t.x / cellSize).toLong()
            val tiy = floor(t.y / cellSize).toLong()
            
            var bestIndex = -1
            var bestD = Double.MAX_VALUE
            
            for (dx in -1..1) {
                for (dy in -1..1) {
                    val neighbors = grid[key(tix + dx, tiy + dy)]
                    if (neighbors != null) {
                        for (idx in neighbors) {
                            if (usedPoints[idx]) continue
                            val p = points[idx]
                            val d = hypot(p.x - t.x, p.y - t.y)
                            // The strict less-than keeps the first point found at an equal
                            // distance, with cells scanned from dx = -1, dy = -1 onward.
                            if (d <= MERGE_TOLERANCE && d < bestD) {
                                bestD = d
                                bestIndex = idx
                            }
                        }
                    }
                }
            }
            
            if (bestIndex >= 0) {
                val p = points[bestIndex]
                usedPoints[bestIndex] = true
                
                // Points from POINT entities start with an empty name, so the matched label's name
                // is copied to them.
                if (p.name.isEmpty()) {
                    p.name = t.name
                }
                
                // The label's elevation replaces the point's only when the point has none, meaning
                // |z| below 1e-9, and the label has one; a nonzero point z is kept.
                if (Math.abs(p.z) < 1e-9) {
                    if (Math.abs(t.z) > 1e-9) {
                        p.z = t.z
                    }
                }
            } else {
                unmatchedTexts.add(t)
            }
        }
        
        /**
         * The result lists all points, matched or not, followed by the unmatched labels in their
         * original order.
         */
        return points + unmatchedTexts
    }

    companion object {
        /**
         * The tolerance is in source CRS units, which the proj definitions set to metres, so 0.05
         * is 5 cm.
         */
        private const val MERGE_TOLERANCE = 0.05
        
        @JvmStatic
        private fun key(ix: Long, iy: Long): Long {
            return ix * 1000003L + iy
        }
    }
}
