/*
 * Reads and writes GPX and CSV data for locations and points of interest, and adds small helpers
 * for metre offsets, map projection, compass labels and stored document access. parseGpx turns a
 * GPX stream into track Locations and PoiPoints. The three create*GpxString builders and
 * createCsvPoiString serialize those same types back, using escapeXml and transformCoordinates
 * along the way. offset, applyCalibration and calculateMeterOffset share one flat-earth
 * approximation on the WGS84 equatorial radius, so calculateMeterOffset yields the calX/calY that
 * applyCalibration later adds back. All functions are top-level and share no state.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.net.Uri
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The ampersand is replaced first, because replacing it later would turn entities already
 * produced, such as &lt;, into &amp;lt;. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
 */
fun String.escapeXml(): String {
    return this.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
}

fun transformCoordinates(location: Location, epsgCode: String): ProjCoordinate? {
    return try {
        // The factories and the transform are rebuilt on every call. An unknown or malformed
        // epsgCode makes createFromName throw, and the catch turns that into null.
        val crsFactory = CRSFactory(); val wgs84 = crsFactory.createFromName("EPSG:4326"); val targetCrs = crsFactory.createFromName("EPSG:$epsgCode")
        val ctf = CoordinateTransformFactory(); val transform = ctf.createTransform(wgs84, targetCrs)
        // proj4j coordinates are x then y, so longitude goes first. For a projected target,
        // dstCoord.x and dstCoord.y hold easting and northing.
        val srcCoord = ProjCoordinate(location.longitude, location.latitude); val dstCoord = ProjCoordinate()
        transform.transform(srcCoord, dstCoord); dstCoord
    } catch (e: Exception) { e.printStackTrace(); null }
}

/**
 * Returns the stored Uri only if the app still holds a persisted read grant and the content can be
 * opened. Every failure path removes the preference, so later calls stop retrying the stale value
 * and return null at once.
 */
fun getUri(sharedPrefs: SharedPreferences, context: Context, key: String): Uri? {
    val uriString = sharedPrefs.getString(key, null)
    if (uriString != null) {
        val uri = Uri.parse(uriString)
        try {
            val persistedUris = context.contentResolver.persistedUriPermissions
            val hasPermission = persistedUris.any { it.uri == uri && it.isReadPermission }
            if (!hasPermission) {
                sharedPrefs.edit().remove(key).apply()
                return null
            }
            // use {} yields Unit, so the run branch executes only when openInputStream returns
            // null. The stream is closed straight away, since opening it only proves the target is
            // reachable.
            context.contentResolver.openInputStream(uri)?.use { } ?: run {
                sharedPrefs.edit().remove(key).apply()
                return null
            }
            return uri
        } catch (e: Exception) {
            sharedPrefs.edit().remove(key).apply()
            return null
        }
    }
    return null
}

fun degreesToCardinalDirection(degrees: Float): String {
    val directions = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    // Adding half a sector (11.25°) centres each of the 16 labels on its heading. Example: 350
    // gives (361.25 / 22.5).toInt() = 16, which % 16 wraps to 0, "N"; 30 gives 1, "NNE". Meant for
    // non-negative degrees.
    val index = ((degrees + 11.25) / 22.5).toInt() % 16
    return directions[index]
}

/**
 * Parses in a single pull-parser pass. The current* variables collect one point's children between
 * its start and end tags, and the point is then added to the track list (trkpt) or the POI list
 * (wpt).
 */
fun parseGpx(inputStream: InputStream): Pair<List<Location>, List<PoiPoint>> {
    val parser = XmlPullParserFactory.newInstance().newPullParser()
    parser.setInput(inputStream, null)
    val loadedTracks = mutableListOf<Location>()
    val loadedPoints = mutableListOf<PoiPoint>()
    var eventType = parser.eventType
    var currentLat = 0.0
    var currentLon = 0.0
    var currentEle = 0.0
    var currentName: String? = null
    // A missing or non-integer <sym> leaves the icon at 1.
    var currentIcon: Int = 1 // Std SYM
    // Each emitted point takes fakeTime and then increments it. Loaded points therefore get times
    // one millisecond apart in document order, and any <time> in the file is ignored.
    var fakeTime = System.currentTimeMillis()

    while (eventType != XmlPullParser.END_DOCUMENT) {
        when (eventType) {
            XmlPullParser.START_TAG -> {
                when (parser.name) {
                    "trkpt", "wpt" -> {
                        // A lat or lon that is missing or not numeric falls back to 0.0.
                        // Elevation, name and icon are reset here so a point never inherits the
                        // previous point's values. A <name> belonging to a trk is likewise dropped
                        // when the next point starts.
                        currentLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: 0.0
                        currentLon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: 0.0
                        currentEle = 0.0; currentName = null; currentIcon = 1
                    }
                    "ele" -> currentEle = try { parser.nextText().toDouble() } catch (e: Exception) { 0.0 }
                    "name" -> currentName = try { parser.nextText() } catch (e: Exception) { null }
                    "sym" -> currentIcon = try { parser.nextText().toIntOrNull() ?: 1 } catch (e: Exception) { 1 }
                }
            }
            // Points are emitted only on their closing tag, after their children have been read.
            // nextText has already moved the parser to each child's end tag, and end tags other
            // than trkpt and wpt fall through unhandled.
            XmlPullParser.END_TAG -> {
                when (parser.name) {
                    "trkpt" -> {
                        val loc = Location("gpx").apply { latitude = currentLat; longitude = currentLon; altitude = currentEle; time = fakeTime++ }
                        loadedTracks.add(loc)
                    }
                    "wpt" -> {
                        val loc = Location("gpx").apply { latitude = currentLat; longitude = currentLon; altitude = currentEle; time = fakeTime++ }
                        // A waypoint without a <name> is stored as "Unnamed".
                        loadedPoints.add(PoiPoint(loc, currentName ?: "Unnamed", currentIcon))
                    }
                }
            }
        }
        eventType = parser.next()
    }
    return Pair(loadedTracks, loadedPoints)
}

/**
 * Writes one trk for the recorded path, then one trk per non-empty polygon. Either part may be
 * empty, which leaves only the gpx wrapper.
 */
fun createGpxTrackString(trackData: List<Location>, polygonData: List<List<Location>> = emptyList()): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val sb = java.lang.StringBuilder()

    sb.appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    sb.appendLine("<gpx version=\"1.1\" creator=\"MYGPS\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">")

    // 1. 메인 이동 경로 (단순 라인)
    if (trackData.isNotEmpty()) {
        // Track points carry accuracy in extensions; the polygon points below do not.
        sb.appendLine("  <trk>")
        sb.appendLine("    <name>Track</name>")
        sb.appendLine("    <trkseg>")
        for (loc in trackData) {
            sb.appendLine("      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">")
            // Locale.US forces a decimal point in the elevation. Latitude and longitude are
            // interpolated through Double.toString, which always uses a dot.
            sb.appendLine("        <ele>${String.format(Locale.US, "%.3f", loc.altitude)}</ele>")
            // sdf formats in UTC, and the trailing Z is a literal in the pattern.
            sb.appendLine("        <time>${sdf.format(java.util.Date(loc.time))}</time>")
            sb.appendLine("        <extensions><accuracy>${loc.accuracy}</accuracy></extensions>")
            sb.appendLine("      </trkpt>")
        }
        sb.appendLine("    </trkseg>")
        sb.appendLine("  </trk>")
    }

    // 2. 영역 폴리곤 (닫힌 라인)
    for ((index, poly) in polygonData.withIndex()) {
        if (poly.isNotEmpty()) {
            sb.appendLine("  <trk>")
            // Numbering follows the list index, so a skipped empty polygon still uses up its
            // number. With three polygons where the second is empty, the names are Polygon 1 and
            // Polygon 3.
            sb.appendLine("    <name>Polygon ${index + 1}</name>")
            sb.appendLine("    <trkseg>")
            for (loc in poly) {
                sb.appendLine("      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">")
                sb.appendLine("        <ele>${String.format(Locale.US, "%.3f", loc.altitude)}</ele>")
                sb.appendLine("        <time>${sdf.format(java.util.Date(loc.time))}</time>")
                sb.appendLine("      </trkpt>")
            }
            // 첫 점과 마지막 점이 다를 경우 닫기 위해 첫 점을 한 번 더 추가
            if (poly.size > 2 && (poly.first().latitude != poly.last().latitude || poly.first().longitude != poly.last().longitude)) {
                // The closing point is added only for three or more points whose first and last
                // coordinates differ. A two-point line stays open, and a ring that already ends on
                // its start is not duplicated. The repeated point reuses the first point's time.
                val first = poly.first()
                sb.appendLine("      <trkpt lat=\"${first.latitude}\" lon=\"${first.longitude}\">")
                sb.appendLine("        <ele>${String.format(Locale.US, "%.3f", first.altitude)}</ele>")
                sb.appendLine("        <time>${sdf.format(java.util.Date(first.time))}</time>")
                sb.appendLine("      </trkpt>")
            }
            sb.appendLine("    </trkseg>")
            sb.appendLine("  </trk>")
        }
    }

    sb.append("</gpx>")
    return sb.toString()
}



/**
 * Writes waypoints only. iconIndex goes into <sym>, which parseGpx reads back as the icon, and
 * names are escaped so markup characters stay text.
 */
fun createGpxPoiString(poiData: List<PoiPoint>): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val sb = java.lang.StringBuilder()

    sb.appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    sb.appendLine("<gpx version=\"1.1\" creator=\"MYGPS\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">")

    for (p in poiData) {
        sb.appendLine("  <wpt lat=\"${p.location.latitude}\" lon=\"${p.location.longitude}\">")
        val formattedEle = String.format(Locale.US, "%.3f", p.location.altitude)
        sb.appendLine("    <ele>${formattedEle}</ele>")
        sb.appendLine("    <time>${sdf.format(java.util.Date(p.location.time))}</time>")
        sb.appendLine("    <name>${p.name.escapeXml()}</name>")
        sb.appendLine("    <sym>${p.iconIndex}</sym>")
        sb.appendLine("    <extensions><accuracy>${p.location.accuracy}</accuracy></extensions>")
        sb.appendLine("  </wpt>")
    }

    sb.append("</gpx>")
    return sb.toString()
}

/**
 * Waypoints are written before tracks because the GPX 1.1 schema fixes the child order as wpt,
 * rte, trk. Track and polygon output matches createGpxTrackString.
 */
fun createFullGpxString(trackData: List<Location>, poiData: List<PoiPoint>, polygonData: List<List<Location>> = emptyList()): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val sb = java.lang.StringBuilder()

    sb.appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
    sb.appendLine("<gpx version=\"1.1\" creator=\"MYGPS\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">")

    // 1. POI 포인트
    for (p in poiData) {
        sb.appendLine("  <wpt lat=\"${p.location.latitude}\" lon=\"${p.location.longitude}\">")
        val formattedEle = String.format(Locale.US, "%.3f", p.location.altitude)
        sb.appendLine("    <ele>${formattedEle}</ele>")
        sb.appendLine("    <time>${sdf.format(java.util.Date(p.location.time))}</time>")
        sb.appendLine("    <name>${p.name.escapeXml()}</name>")
        sb.appendLine("    <sym>${p.iconIndex}</sym>")
        sb.appendLine("    <extensions><accuracy>${p.location.accuracy}</accuracy></extensions>")
        sb.appendLine("  </wpt>")
    }

    // 2. 이동 경로(Track)
    if (trackData.isNotEmpty()) {
        sb.appendLine("  <trk>")
        sb.appendLine("    <name>Track</name>")
        sb.appendLine("    <trkseg>")
        for (loc in trackData) {
            sb.appendLine("      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">")
            val formattedEle = String.format(Locale.US, "%.3f", loc.altitude)
            sb.appendLine("        <ele>${formattedEle}</ele>")
            sb.appendLine("        <time>${sdf.format(java.util.Date(loc.time))}</time>")
            sb.appendLine("        <extensions><accuracy>${loc.accuracy}</accuracy></extensions>")
            sb.appendLine("      </trkpt>")
        }
        sb.appendLine("    </trkseg>")
        sb.appendLine("  </trk>")
    }

    // 3. 영역 폴리곤
    for ((index, poly) in polygonData.withIndex()) {
        if (poly.isNotEmpty()) {
            sb.appendLine("  <trk>")
            sb.appendLine("    <name>Polygon ${index + 1}</name>")
            sb.appendLine("    <trkseg>")
            for (loc in poly) {
                sb.appendLine("      <trkpt lat=\"${loc.latitude}\" lon=\"${loc.longitude}\">")
                val formattedEle = String.format(Locale.US, "%.3f", loc.altitude)
                sb.appendLine("        <ele>${formattedEle}</ele>")
                sb.appendLine("        <time>${sdf.format(java.util.Date(loc.time))}</time>")
                sb.appendLine("      </trkpt>")
            }
            // 첫 점과 마지막 점이 다를 경우 닫기 위해 첫 점을 한 번 더 추가
            if (poly.size > 2 && (poly.first().latitude != poly.last().latitude || poly.first().longitude != poly.last().longitude)) {
                val first = poly.first()
                sb.appendLine("      <trkpt lat=\"${first.latitude}\" lon=\"${first.longitude}\">")
                val formattedEle = String.format(Locale.US, "%.3f", first.altitude)
                sb.appendLine("        <ele>${formattedEle}</ele>")
                sb.appendLine("        <time>${sdf.format(java.util.Date(first.time))}</time>")
                sb.appendLine("      </trkpt>")
            }
            sb.appendLine("    </trkseg>")
            sb.appendLine("  </trk>")
        }
    }

    sb.append("</gpx>")
    return sb.toString()
}

// 이름,아이콘,경도/X,위도/Y,오차,UTC시각,로컬시각,좌표타입,높이,종류 순서의 CSV 생성기
fun createCsvPoiString(poiData: List<PoiPoint>, epsg: String): String {
    val header = "이름,아이콘,경도/X,위도/Y,오차,UTC시각,로컬시각,좌표타입,높이,종류"
    val sb = java.lang.StringBuilder()
    // The local-time column uses the device's default zone and locale, while the UTC column is
    // fixed.
    val sdfLocal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val sdfUtc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    sb.appendLine(header)

    for (p in poiData) {
        val coordStr1: String
        val coordStr2: String
        var coordType = epsg

        // For "4326", degrees are kept at seven decimals with longitude first to fill the X
        // column. Any other code is projected and written at three decimals.
        if (epsg == "4326") {
            coordStr1 = String.format(Locale.US, "%.7f", p.location.longitude)
            coordStr2 = String.format(Locale.US, "%.7f", p.location.latitude)
        } else {
            val pc = transformCoordinates(p.location, epsg)
            // If the projection fails, raw degrees are written through toString.
            coordStr1 = if (pc != null) String.format(Locale.US, "%.3f", pc.x) else p.location.longitude.toString()
            coordStr2 = if (pc != null) String.format(Locale.US, "%.3f", pc.y) else p.location.latitude.toString()
            // A failed transform leaves degrees, so the row names WGS84 as its type.
            if (pc == null) coordType = "4326"
        }

        // 쉼표(,)가 들어간 이름이 CSV 열을 꼬이게 하지 않도록 큰따옴표로 보호
        val rowData = arrayOf(
            "\"${p.name.replace("\"", "\"\"")}\"",           // 이름
            "${p.iconIndex}",                                // 아이콘
            coordStr1,                                       // 경도/X
            coordStr2,                                       // 위도/Y
            String.format(Locale.US, "%.3f", p.location.accuracy), // 오차
            sdfUtc.format(java.util.Date(p.location.time)),        // UTC시각
            sdfLocal.format(java.util.Date(p.location.time)),      // 로컬시각
            coordType,                                       // 좌표타입
            String.format(Locale.US, "%.3f", p.location.altitude), // 높이
            ""                                               // 종류
        ).joinToString(",")

        // Only the name is quoted, and its inner quotes are doubled. Example: A "b" is written as
        // "A ""b""". appendLine ends each row with '\n'.
        sb.appendLine(rowData)
    }
    return sb.toString()
}

// --- 좌표 보정 및 파라미터 계산 유틸리티 ---
fun offset(latLong: LatLong, offsetX: Double, offsetY: Double): LatLong {
    val lat = latLong.latitude
    val lon = latLong.longitude
    val R = 6378137.0 // 지구 반경 (meters)
    // Metres divided by the radius give radians. Longitude is also divided by cos(latitude)
    // because meridians converge. Example: a 111319.5 m offsetY adds about one degree of latitude,
    // and at latitude 60° the same offsetX adds about two degrees of longitude.
    val dLat = offsetY / R
    val dLon = offsetX / (R * cos(Math.PI * lat / 180))
    val latO = lat + dLat * 180 / Math.PI
    val lonO = lon + dLon * 180 / Math.PI
    return LatLong(latO, lonO)
}

fun applyCalibration(location: Location, calX: Float, calY: Float): Location {
    // The copy constructor keeps time, accuracy, altitude and the other fields; only latitude and
    // longitude change.
    val newLoc = Location(location)
    val lat = location.latitude
    val R = 6378137.0 // 지구 반경 (meters)

    // Same flat-earth formula as offset, with the Float offsets widened to Double.
    val dLat = (calY / R) * (180 / Math.PI)
    val dLon = (calX / (R * Math.cos(Math.PI * lat / 180))) * (180 / Math.PI)

    newLoc.latitude = lat + dLat
    newLoc.longitude = location.longitude + dLon
    return newLoc
}

// 두 위치 사이의 X, Y 거리를 미터 단위로 계산한다.
fun calculateMeterOffset(from: Location, to: Location): Pair<Float, Float> {
    val R = 6378137.0
    val dLat = (to.latitude - from.latitude) * Math.PI / 180
    val dLon = (to.longitude - from.longitude) * Math.PI / 180
    val y = dLat * R
    // This is the inverse of applyCalibration. It takes the cosine at from's latitude, so
    // applyCalibration(from, x, y) lands back near to. The result is narrowed to Float.
    val x = dLon * R * Math.cos(Math.PI * from.latitude / 180)
    return Pair(x.toFloat(), y.toFloat())
}

// 전화번호 기반 4자리 인증 코드 생성 함수
fun generateActivationCode(phoneNumber: String): String {
    // 0000~9999 범위의 코드
    val hash = phoneNumber.hashCode() % 10000
    // hashCode may be negative, so the remainder lies in -9999..9999. Squaring removes the sign
    // and stays within Int (at most 99,980,001), so the result is 0..9999, padded to four digits.
    // Example: "1" hashes to 49, and 49 × 49 = 2401 gives "2401".
    return String.format("%04d", (hash * hash) % 10000)
}

// 장치 이름이 허용된 접두어로 시작하는지 확인
fun isMyGpsDevice(name: String?): Boolean {
    // Matching is a case-sensitive prefix test, and a null name returns false.
    val allowedPrefixes = listOf("BH SPP", "MYGPS", "ICE", "ICED", "ICERTK", "ICEGPS", "660V4")
    return name != null && allowedPrefixes.any { name.startsWith(it) }
}

// 색상 문자열(#RRGGBB 등)을 컬러 정수(Int)로 파싱하고, 비어 있거나 잘못된 값이면 defaultColor를 반환
fun parseGeoJsonColor(hex: String?, defaultColor: Int): Int {
    if (hex.isNullOrBlank()) return defaultColor
    return try {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException otherwise; the catch maps that to defaultColor.
        Color.parseColor(hex)
    } catch (e: Exception) {
        defaultColor
    }
}
