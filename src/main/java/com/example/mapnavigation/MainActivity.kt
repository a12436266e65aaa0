/*
 * Holds all state of the main screen as Compose mutable states, loads it from the "app_prefs"
 * preferences and connects the location sources to it. Fixes arrive from the fused location
 * provider through MainLocationCallback, or from an external receiver as GGA sentences through
 * NtripClient's callbacks to onGga. Both paths write currentLocation and append to recordingTrack.
 * onCreate must set sharedPrefs and load the saved state before setContent, because the effects
 * and dialogs read these fields. SaveListsEffect then writes every change of the lists back to the
 * same preferences.
 */
package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * The app's start. It holds every state the main screen and its dialogs share, reads them back
 * from "app_prefs", and joins the phone's location and rotation sensor and the NTRIP client to
 * them.
 */
class MainActivity : ComponentActivity() {
    /**
     * Used only for the JSON lists in app_prefs, and it is private because the dialogs use their
     * own Gson.
     */
    private val gson = Gson()
    /**
     * Assigned at the start of onCreate. Any earlier read throws Kotlin's uninitialized-property
     * exception.
     */
    lateinit var sharedPrefs: SharedPreferences

    /**
     * Shared with the connection dialogs through MainScreenContent and closed in onDestroy.
     */
    val ntripClient = NtripClient()

    val mapType = mutableStateOf(MapType.OFFLINE)
    val mapUri = mutableStateOf<Uri?>(null)
    val themeUri = mutableStateOf<Uri?>(null)
    val currentLocation = mutableStateOf<Location?>(null)
    val centerOnGpsTrigger = mutableStateOf(0)
    /**
     * previousTrack holds finished points and recordingTrack the points of the current recording.
     * They are saved together and come back as previousTrack alone.
     */
    val previousTrack = mutableStateOf<List<Location>>(emptyList())
    val recordingTrack = mutableStateOf<List<Location>>(emptyList())
    val poiList = mutableStateOf<List<PoiPoint>>(emptyList())
    val destination = mutableStateOf<PoiPoint?>(null)
    val phoneBearing = mutableStateOf(0f)
    val lastKnownBearing = mutableStateOf(0f)
    val mapOffsetX = mutableStateOf(0f)
    val mapOffsetY = mutableStateOf(0f)
    val isExploring = mutableStateOf(false)
    val exploreLocation = mutableStateOf<LatLong?>(null)
    val referenceLines = mutableStateOf<List<StyledPolyline>>(emptyList())
    val referencePolygons = mutableStateOf<List<StyledPolygon>>(emptyList())
    /**
     * Plain coordinate lists without style, unlike the reference geometry that GeoJSON loading
     * fills.
     */
    val dxfLines = mutableStateOf<List<List<LatLong>>>(emptyList())
    val dxfPolygons = mutableStateOf<List<List<LatLong>>>(emptyList())
    val drawingPolylinePoints = mutableStateOf<List<Location>>(emptyList())
    val drawingPolygonPoints = mutableStateOf<List<Location>>(emptyList())
    val userPolygons = mutableStateOf<List<List<Location>>>(emptyList())
    val cursorShape = mutableStateOf(CursorShape.DOT)
    val bluetoothStatus = mutableStateOf("블루투스: 연결 안 됨")
    val ntripStatus = mutableStateOf("Ntrip: 연결 안 됨")
    val lastGngga = mutableStateOf("")
    val lastRtcm = mutableStateOf("")
    val isNtripConnected = mutableStateOf(false)
    val isBluetoothConnected = mutableStateOf(false)
    /**
     * The default matches readSettings' fallback, so with no saved settings the app starts on EPSG
     * 5186.
     */
    val epsgCode = mutableStateOf("5186")
    val altitudeOffset = mutableStateOf(0f)
    val isCalibrationEnabled = mutableStateOf(false)
    val calOffsetX = mutableStateOf(0f)
    val calOffsetY = mutableStateOf(0f)
    /**
     * Measured in seconds. onGga multiplies it by 1000 to compare it with millisecond times.
     */
    val recordingInterval = mutableStateOf(5f)
    val projectName = mutableStateOf("Project")
    val isRecording = mutableStateOf(false)
    /**
     * Wall-clock milliseconds of the last point added to recordingTrack.
     */
    val lastRecordingTime = mutableStateOf(0L)
    val poiLocationToAdd = mutableStateOf<Location?>(null)
    val isDrawingPolyline = mutableStateOf(false)
    val isDrawingPolygon = mutableStateOf(false)

    val showMenu = mutableStateOf(false)
    val showBluetoothDialog = mutableStateOf(false)
    val showSettingsDialog = mutableStateOf(false)
    val showNtripDataDialog = mutableStateOf(false)
    val showPolylineActionDialog = mutableStateOf(false)
    val showPolygonActionDialog = mutableStateOf(false)
    val showPoiTypeSelectionDialog = mutableStateOf(false)
    val showStopRecordingDialog = mutableStateOf(false)
    val showAboutDialog = mutableStateOf(false)
    val showAltitudeProfileDialog = mutableStateOf(false)
    val showPoiSelectionDialog = mutableStateOf(false)
    val showLoadMenu = mutableStateOf(false)
    val showSaveDialog = mutableStateOf(false)
    val showOpenFileActionsDialog = mutableStateOf(false)
    val showDeleteOptionsDialog = mutableStateOf(false)

    /**
     * Used as the key of the location effect, so a grant that arrives later starts location
     * updates without a restart.
     */
    private val hasLocationPermission = mutableStateOf(false)

    /** Fixes from the phone's fused location provider. */
    val locationCallback = MainLocationCallback(
        lastKnownBearing, isBluetoothConnected, isNtripConnected, isCalibrationEnabled,
        calOffsetX, calOffsetY, currentLocation, isRecording, recordingTrack, lastRecordingTime,
        recordingInterval
    )

    /** What NtripClient reports, for both the receiver and the caster connection. */
    val ntripConnectionCallbacks = ConnectionCallbacks(
        onConnected = { isBluetoothConnected.value = true },
        onDisconnected = { isBluetoothConnected.value = false },
        onError = { Toast.makeText(this, it, Toast.LENGTH_LONG).show() },
        onStatusUpdate = { status ->
            // Both loops share this callback; the NTRIP loop's texts name it.
            if (status.contains("ntrip", ignoreCase = true)) {
                ntripStatus.value = status
                // A status text containing "해제" clears the NTRIP flag, while RTCM data arriving
                // later sets it again.
                if (status.contains("해제")) isNtripConnected.value = false
            } else {
                bluetoothStatus.value = status
            }
        },
        onNmeaReceived = { onGga(it) },
        onNmeaLineReceived = { lastGngga.value = it },
        onRtcmDataReceived = { data, size ->
            isNtripConnected.value = true
            lastRtcm.value = "RTCM ${size} bytes: " + data.take(minOf(size, 16)).joinToString(" ") { "%02X".format(it) }
        }
    )

    /**
     * Registered as a property so that registration happens before the activity is started, as the
     * Activity Result API requires.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasLocationPermission.value = granted
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapsforge's Android graphic factory must exist before any map view or layer is created
        // inside setContent.
        AndroidGraphicFactory.createInstance(application)
        // The preferences are opened before loadSavedState, which reads them through readSettings.
        sharedPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        loadSavedState()

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission.value = true
        } else {
            // The result arrives in the launcher's callback and flips hasLocationPermission, which
            // starts the location effect.
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        setContent {
            MaterialTheme {
                LocationAndSensorEffects()
                SaveListsEffect()
                // Created inside the composition so the launcher is registered with it, then
                // handed to the main screen.
                val themeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                    if (uri != null) {
                        keepUri(uri, "theme_uri")
                        themeUri.value = uri
                    }
                }
                // MainScreenContent is called through its own type: the Compose compiler gives a
                // class that implements a composable function type no bridge for the Function3
                // interface.
                val mainScreen = MainScreenContent(
                    mapType, mapUri, themeUri, currentLocation, centerOnGpsTrigger, previousTrack,
                    recordingTrack, poiList, destination, phoneBearing, lastKnownBearing, mapOffsetX,
                    mapOffsetY, isExploring, exploreLocation, referenceLines, referencePolygons, dxfLines,
                    dxfPolygons, drawingPolylinePoints, drawingPolygonPoints, userPolygons, cursorShape,
                    showBluetoothDialog, this, showSettingsDialog, sharedPrefs, this, ntripClient,
                    ntripConnectionCallbacks, bluetoothStatus, ntripStatus, lastGngga, lastRtcm,
                    showNtripDataDialog, isNtripConnected, epsgCode, altitudeOffset, isBluetoothConnected,
                    isCalibrationEnabled, projectName, showMenu, poiLocationToAdd, isDrawingPolyline,
                    showPolylineActionDialog, isDrawingPolygon, showPolygonActionDialog,
                    showPoiTypeSelectionDialog, isRecording, showStopRecordingDialog, lastRecordingTime,
                    showAboutDialog, showAltitudeProfileDialog, showPoiSelectionDialog, themeLauncher,
                    showLoadMenu, showSaveDialog, showOpenFileActionsDialog, showDeleteOptionsDialog
                )
                // The Scaffold supplies the padding that mainScreen receives as its argument.
                Scaffold { padding -> mainScreen(padding) }
                if (showAboutDialog.value) {
                    AboutDialog(onDismissRequest = { showAboutDialog.value = false })
                }
                // The three dialog groups get the activity itself and read and write its states
                // directly.
                FieldDialogs(this)
                FileDialogs(this)
                ConnectionDialogs(this)
            }
        }
    }

    override fun onDestroy() {
        // Disconnects before super.onDestroy, so the receiver and caster loops stop while the
        // activity can still serve their callbacks.
        ntripClient.disconnect()
        super.onDestroy()
    }

    /** The settings in app_prefs: read at start and again after the settings dialog's "확인" stores them. */
    fun readSettings() {
        val p = sharedPrefs
        // getString returns a nullable type, so the same default is repeated after the elvis
        // operator.
        projectName.value = p.getString("project_name", "Project") ?: "Project"
        epsgCode.value = p.getString("epsg_code", "5186") ?: "5186"
        recordingInterval.value = p.getFloat("recording_interval", 5.0f)
        mapOffsetX.value = p.getFloat("map_offset_x", 0f)
        mapOffsetY.value = p.getFloat("map_offset_y", 0f)
        altitudeOffset.value = p.getFloat("altitude_offset", 0f)
        isCalibrationEnabled.value = p.getBoolean("is_calibrated", false)
        calOffsetX.value = p.getFloat("cal_offset_x", 0f)
        calOffsetY.value = p.getFloat("cal_offset_y", 0f)
        cursorShape.value = CursorShape.from(p.getString("cursor_shape", "DOT"))
    }

    /** Settings and data kept in app_prefs, as the settings dialog and the list effects write them. */
    private fun loadSavedState() {
        // Settings are read first and the map and lists after them, all before setContent reads
        // any field.
        readSettings()
        val p = sharedPrefs
        // A missing or unknown stored name falls back to OFFLINE.
        mapType.value = MapType.entries.firstOrNull { it.name == p.getString("map_type", null) } ?: MapType.OFFLINE
        mapUri.value = getUri(p, this, "map_uri")
        themeUri.value = getUri(p, this, "theme_uri")
        // Everything saved under "tracks" comes back as previousTrack, so after a restart the
        // recording track starts empty.
        p.getString("tracks", null)?.let { json ->
            previousTrack.value = gson.fromJson<List<SerializableLocation>>(json, LocationListTypeToken().type).map { it.toLocation() }
        }
        p.getString("pois", null)?.let { json ->
            poiList.value = gson.fromJson<List<SerializablePoiPoint>>(json, PoiPointListTypeToken().type)
                .map { PoiPoint(it.location.toLocation(), it.name, it.iconIndex) }
        }
        p.getString("user_polygons", null)?.let { json ->
            userPolygons.value = gson.fromJson<List<List<SerializableLocation>>>(json, LocationListListTypeToken().type)
                .map { polygon -> polygon.map { it.toLocation() } }
        }
    }

    /** Keeps read access to a picked document across restarts and remembers it under [key]. */
    fun keepUri(uri: Uri, key: String) {
        try {
            // Throws SecurityException when the provider offers no persistable grant. The
            // exception is caught, so the URI is still stored below.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        sharedPrefs.edit().putString(key, uri.toString()).apply()
    }

    @androidx.compose.runtime.Composable
    private fun LocationAndSensorEffects() {
        DisposableEffect(hasLocationPermission.value) {
            // Without permission the effect registers nothing and disposes of nothing.
            if (!hasLocationPermission.value) return@DisposableEffect onDispose { }
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@MainActivity)
            // Asks for high-accuracy fixes about once every 1000 ms.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
            try {
                // Delivered on the main looper, so the callback may write Compose state directly.
                fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
            // Returned as the effect's dispose result, which runs when the permission key changes
            // or the composition ends.
            LocationUpdatesDisposable(fusedLocationClient, locationCallback)
        }
        // Keyed on Unit, so the sensor listener is registered once for the lifetime of the
        // composition.
        DisposableEffect(Unit) {
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val listener = PhoneBearingSensorListener(phoneBearing)
            // A phone without a rotation vector sensor registers nothing, so phoneBearing keeps
            // its last value, 0 at start.
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
            }
            SensorListenerDisposable(sensorManager, listener)
        }
    }

    /** Writes the track, POIs and polygons to app_prefs whenever one of them changes. */
    @androidx.compose.runtime.Composable
    private fun SaveListsEffect() {
        // Any change of the four lists cancels and restarts the effect, and the first composition
        // writes once too.
        LaunchedEffect(previousTrack.value, recordingTrack.value, poiList.value, userPolygons.value) {
            sharedPrefs.edit()
                .putString("tracks", gson.toJson((previousTrack.value + recordingTrack.value).map { it.toSerializable() }))
                .putString("pois", gson.toJson(poiList.value.map { SerializablePoiPoint(it.name, it.location.toSerializable(), it.iconIndex) }))
                .putString("user_polygons", gson.toJson(userPolygons.value.map { polygon -> polygon.map { it.toSerializable() } }))
                .apply()
        }
    }

    /** A GGA fix from the receiver becomes the position, as a phone fix does. */
    private fun onGga(nmea: NmeaData) {
        // A sentence without latitude or longitude is ignored entirely and does not update the
        // status.
        val lat = nmea.latitude ?: return
        val lon = nmea.longitude ?: return
        // A missing quality counts as 0, which is a fix-less sentence.
        val quality = nmea.fixQuality ?: 0
        if (isNtripConnected.value) {
            // Updated before the quality check, so the status changes even for a sentence with
            // quality 0.
            ntripStatus.value = "RTK" + NtripClient.getFixQualityDescription(quality)
        }
        // Quality 0 leaves the position and the track unchanged.
        if (quality == 0) return
        val fix = Location("bluetooth").apply {
            latitude = lat
            longitude = lon
            altitude = nmea.altitude ?: 0.0
            // The HDOP value is stored as the accuracy, and a missing HDOP gives 0.
            accuracy = (nmea.hdop ?: 0.0).toFloat()
            time = System.currentTimeMillis()
        }
        // The calibration offsets apply only to the stored position. The receiver's raw values
        // stay in fix.
        val newLoc = if (isCalibrationEnabled.value) applyCalibration(fix, calOffsetX.value, calOffsetY.value) else fix
        currentLocation.value = newLoc
        // Passes the position to ARLocationManager as well.
        ARLocationManager.updateLocation(newLoc)
        if (isRecording.value) {
            val now = System.currentTimeMillis()
            // The first point of a recording is always kept. After that, with an interval of 5 a
            // fix comes in at 5000 ms or later: a fix 4999 ms after the last one is skipped, and
            // one at 5000 ms is added.
            if (recordingTrack.value.isEmpty() || now - lastRecordingTime.value >= recordingInterval.value * 1000) {
                recordingTrack.value = recordingTrack.value + newLoc
                lastRecordingTime.value = now
            }
        }
    }
}

/**
 * The provider name "saved" marks locations read back from preferences. All six stored fields are
 * copied in.
 */
private fun SerializableLocation.toLocation() = Location("saved").also {
    it.latitude = latitude; it.longitude = longitude; it.altitude = altitude
    it.time = time; it.accuracy = accuracy; it.bearing = bearing
}

/**
 * Keeps the same six fields that toLocation restores, so a location survives the save and load
 * cycle unchanged.
 */
private fun Location.toSerializable() = SerializableLocation(latitude, longitude, altitude, time, accuracy, bearing)
