/*
 * Draws the main map screen as a composable object: an instance is called with the caller's
 * PaddingValues and lays out, in one Box, the map or a placeholder, a Bluetooth settings dialog, a
 * top status panel, a right-side button column and an optional bottom menu. Every input is
 * MutableState owned by the caller, so rendering only reads .value, and buttons only write flags
 * or lists for other code to act on. Map taps flow back through onMapTap into exploreLocation and
 * isExploring, which then switch the top panel and the POI button to the tapped point. openArGuide
 * is the only path that leaves the screen.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import org.mapsforge.core.model.LatLong
import java.util.Locale

/**
 * The main screen content of the application, which includes:
 * - The map view container.
 * - The AR guidance button next to the destination info.
 * - The top information panel with status and coordinates.
 * - The right-side control panel.
 * - The bottom menu panel with action buttons.
 */
class MainScreenContent(private val mapType: MutableState<MapType>,private val mapUri: MutableState<Uri?>,private val themeUri: MutableState<Uri?>,private val currentLocation: MutableState<Location?>,private val centerOnGpsTrigger: MutableState<Int>,private val previousTrack: MutableState<List<Location>>,private val recordingTrack: MutableState<List<Location>>,private val poiList: MutableState<List<PoiPoint>>,private val destination: MutableState<PoiPoint?>,private val phoneBearing: MutableState<Float>,private val lastKnownBearing: MutableState<Float>,private val mapOffsetX: MutableState<Float>,private val mapOffsetY: MutableState<Float>,private val isExploring: MutableState<Boolean>,private val exploreLocation: MutableState<LatLong?>,private val referenceLines: MutableState<List<StyledPolyline>>,private val referencePolygons: MutableState<List<StyledPolygon>>,private val dxfLines: MutableState<List<List<LatLong>>>,private val dxfPolygons: MutableState<List<List<LatLong>>>,private val drawingPolylinePoints: MutableState<List<Location>>,private val drawingPolygonPoints: MutableState<List<Location>>,private val userPolygons: MutableState<List<List<Location>>>,private val cursorShape: MutableState<CursorShape>,private val showBluetoothDialog: MutableState<Boolean>,private val activity: ComponentActivity,private val showSettingsDialog: MutableState<Boolean>,private val sharedPrefs: SharedPreferences,private val context: Context,private val ntripClient: NtripClient,private val ntripConnectionCallbacks: ConnectionCallbacks,private val bluetoothStatus: MutableState<String>,private val ntripStatus: MutableState<String>,private val lastGngga: MutableState<String>,private val lastRtcm: MutableState<String>,private val showNtripDataDialog: MutableState<Boolean>,private val isNtripConnected: MutableState<Boolean>,private val epsgCode: MutableState<String>,private val altitudeOffset: MutableState<Float>,private         val isBluetoothConnected: MutableState<Boolean>,        private val isCalibrationEnabled: MutableState<Boolean>, private val projectName: MutableState<String>, private val showMenu: MutableState<Boolean>, private val poiLocationToAdd: MutableState<Location?>, private val isDrawingPolyline: MutableState<Boolean>, private val showPolylineActionDialog: MutableState<Boolean>, private val isDrawingPolygon: MutableState<Boolean>, private val showPolygonActionDialog: MutableState<Boolean>,private val showPoiTypeSelectionDialog: MutableState<Boolean>, private val isRecording: MutableState<Boolean>, private val showStopRecordingDialog: MutableState<Boolean>,private val lastRecordingTime: MutableState<Long>,private val showAboutDialog: MutableState<Boolean>,private val showAltitudeProfileDialog: MutableState<Boolean>,private val showPoiSelectionDialog: MutableState<Boolean>,
                        // File launchers and Save/Delete menus
                        private val themeLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, private val showLoadMenu: MutableState<Boolean>, private val showSaveDialog: MutableState<Boolean>,private val showOpenFileActionsDialog: MutableState<Boolean>,
                        private val showDeleteOptionsDialog: MutableState<Boolean>


) : @Composable (PaddingValues) -> Unit {
    // All state is held by the caller as MutableState. Every write here, such as a button toggling
    // a flag, recomposes whatever else reads the same state.
    @Composable
    override fun invoke(
        paddingValues: PaddingValues
    ) {
        // Box children are drawn in declaration order, so the map or placeholder comes first and
        // every later panel, button column and dialog is painted over it. All of them are inset by
        // the caller's padding, and each panel places itself with its own align modifier inside
        // this Box.
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // Only offline maps need a chosen file. Any other map type renders even with a null
            // mapUri.
            if ( mapType .value==MapType.OFFLINE && mapUri .value==null){
                // The placeholder fills the padded area and centres its prompt. The panels and
                // buttons declared after the if-else are still composed over it, so the side
                // buttons and the menu stay usable before any map file has been picked.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The prompt is a literal string, not a string resource, so it reads the same
                    // in every device locale.
                    Text("지도를 선택해주세요.")
                }
            }
            else {
                // Every recomposition converts the Location lists to new LatLong lists.
                // centerOnGpsTrigger is passed as a plain counter value; the GPS button increments
                // it, so each press yields a new value even when the position has not changed.
                MapViewContainer(
                    modifier = Modifier.fillMaxSize(),
                    mapUri =  mapUri .value,
                    themeUri =  themeUri .value,
                    mapType =  mapType   .value,
                    currentLocation =  currentLocation  .value,
                    centerOnGpsTrigger =  centerOnGpsTrigger  .value,
                    previousTrack =  previousTrack.value.map { LatLong(it.latitude, it.longitude) },
                    currentTrack =  recordingTrack.value.map { LatLong(it.latitude, it.longitude) },
                    poiList =  poiList  .value,
                    destination =  destination.value,
                    phoneBearing =  phoneBearing  .value,
                    lastKnownBearing =  lastKnownBearing.value,
                    mapOffsetX =  mapOffsetX .value,
                    mapOffsetY =  mapOffsetY.value,
                    isExploring =  isExploring .value,
                    exploreLocation =  exploreLocation.value,
                    onMapTap = {
                        exploreLocation .value=  it
                        isExploring .value=  true
                    },
                    referenceLines =  referenceLines .value,
                    referencePolygons =  referencePolygons .value,
                    dxfLines =  dxfLines .value,
                    dxfPolygons =  dxfPolygons .value,
                    polylinePoints = drawingPolylinePoints  .value.map { LatLong(it.latitude, it.longitude) },
                    polygonPoints = drawingPolygonPoints  .value.map { LatLong(it.latitude, it.longitude) },
                    userPolygons = userPolygons  .value.map { loc -> loc.map{ LatLong(it.latitude, it.longitude) } },
                    cursorShape = cursorShape.value
                )
            }


// =========================================================================================
// == Bluetooth Dialog ==
// =========================================================================================
            if (showBluetoothDialog.value) {
                // onDismissRequest does nothing, so the dialog stays up as long as
                // showBluetoothDialog is true. DeviceScannerDialog is handed that state as its way
                // to close it.
                AlertDialog(
                    onDismissRequest = { /* 사용자가 바깥쪽을 눌러도 닫히지 않도록 비워둡니다. */ },
                    title = { Text("Bluetooth 설정") },
                    text = {
                        Column {
                            // The four raw status strings are shown as they are, in this order.
                            Text(bluetoothStatus.value)
                            // Each of these Texts reads its own state, so the dialog recomposes as
                            // bluetoothStatus, ntripStatus, lastGngga or lastRtcm change, and the
                            // values stay current for as long as it stays open.
                            Text(ntripStatus.value)
                            Text(lastGngga.value)
                            Text(lastRtcm.value)
                        }
                    },
                    confirmButton = {
                        DeviceScannerDialog (
                            activity = activity,
                            onDismiss = {
                                showSettingsDialog.value = false
                            },
                            sharedPrefs = sharedPrefs,
                            context = context,
                            ntripClient = ntripClient,
                            ntripConnectionCallbacks = ntripConnectionCallbacks,
                            showBluetoothDialog = showBluetoothDialog,
                        )
                    }
                )
            }
// =========================================================================================
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The fix is read once so the coordinate, altitude, distance and bearing texts all
                // describe the same Location.
                val location = currentLocation .value
                // Modifier order matters here: background comes before padding, so the black fill
                // covers the 16 by 8 dp padding as well. clickable comes after padding, so only
                // the area inside that padding reacts to a tap and opens the NTRIP data dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable { showNtripDataDialog.value = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // With no fix, a weighted Spacer keeps the tappable black bar spanning the
                    // width, so the NTRIP data dialog can still be opened.
                    if (location == null) {
                        Spacer(modifier = Modifier.weight(1f))
                    } else {
                        // weight(1f) gives this column all the width left in the row. Its centred
                        // alignment places the coordinate, accuracy, indicator and destination
                        // lines in the middle of the black bar.
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // coordText always holds two lines, split by the \n in the format,
                            // either as latitude and longitude or as projected X and Y. EPSG 4326
                            // is WGS 84 geographic degrees, so no projection is needed for it. The
                            // test is an exact string match, so any other spelling of that code
                            // takes the transform branch.
                            val coordText =
                                if (epsgCode .value== "4326") {
                                    // Seven decimals of a degree resolve to roughly a centimetre
                                    // on the ground. For example, a latitude of 37.56654321 prints
                                    // as 37.5665432. Locale.US keeps the decimal point fixed
                                    // regardless of the device language.
                                    String.format(
                                        Locale.US,
                                        "Lat: %.7f,\nLon: %.7f",
                                        location.latitude,
                                        location.longitude
                                    )
                                } else {
                                    // This remember sits inside one branch of the if, which
                                    // Compose allows by position. The transform reruns only when
                                    // the location or the EPSG code changes, not on every
                                    // recomposition.
                                    val transformed = remember(location, epsgCode .value) {
                                        // transformCoordinates is handed the whole Location
                                        // together with the code string. It yields either null or
                                        // an object whose x and y fields are formatted below.
                                        transformCoordinates(location, epsgCode .value)
                                    }
                                    // If the projection returns null, latitude and longitude are
                                    // shown instead, so this panel never goes blank. The explore
                                    // panel below shows empty text in the same case.
                                    if (transformed != null) {
                                        // Projected values print with three decimals, so an X of
                                        // 312345.67891 shows as 312345.679. Both values use the
                                        // same two-line layout as the degree format.
                                        String.format(
                                            Locale.US,
                                            "X: %.3f,\nY: %.3f",
                                            transformed.x,
                                            transformed.y
                                        )
                                    } else {
                                        // This fallback uses exactly the same format as the 4326
                                        // branch, so on screen a failed projection looks the same
                                        // as an unprojected display.
                                        String.format(
                                            Locale.US,
                                            "Lat: %.7f,\nLon: %.7f",
                                            location.latitude,
                                            location.longitude
                                        )
                                    }
                                }
                            // The displayed altitude is location.altitude minus altitudeOffset.
                            // For example, 52.40 with an offset of 1.80 shows "고도: 50.60m".
                            // accuracy is the Location horizontal accuracy in meters. Locale.US
                            // keeps '.' as the decimal separator in every locale.
                            val accuracyText = String.format(
                                Locale.US,
                                "오차: %.3fm, 고도: %.2fm",
                                location.accuracy,
                                location.altitude - altitudeOffset .value
                            )
                            // Coordinates turn green only while NTRIP is connected, matching the
                            // accuracy line below.
                            Text(
                                text = coordText,
                                color = if (isNtripConnected .value) Color.Green else Color.White
                            )
                            // Worked case: an accuracy of 0.0142 and an altitude of 10.0 with an
                            // offset of 0 print as "오차: 0.014m, 고도: 10.00m". This line shares the
                            // green-or-white colour rule with the coordinate text above it.
                            Text(
                                text = accuracyText,
                                color = if (isNtripConnected .value) Color.Green else Color.White
                            )
                            // Thiết lập màu cho Bluetooth và NTRIP dựa trên trạng thái
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // This inner row keeps the link indicators packed together on the
                                // left. The outer row's SpaceBetween then pushes the ntripStatus
                                // text to the right edge.
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The Bluetooth and NTRIP labels are always shown; only their
                                    // colour carries state. Each one is recomputed on every
                                    // recomposition from its own Boolean.
                                    val bluetoothColor =
                                        if (isBluetoothConnected .value) Color.Green else Color.Red
                                    // Each indicator is green when connected and red otherwise,
                                    // independent of the NTRIP status text on the right.
                                    val ntripColor = if (isNtripConnected.value) Color.Green else Color.Red
                                    Text(
                                        "Bluetooth",
                                        color = bluetoothColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        "NTRIP",
                                        color = ntripColor,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The calibration tag appears only while isCalibrationEnabled
                                    // is true. Its spacer sits inside the same if, so no gap is
                                    // left when it is hidden.
                                    if (isCalibrationEnabled .value) {
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // Yellow sets the calibration tag apart from the green and
                                        // red link indicators that come just before it.
                                        Text(
                                            "[점보정]",
                                            color = Color.Yellow,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // The status string is shown exactly as stored, and its colour
                                // comes only from substring checks. Whatever text ntripStatus
                                // holds therefore decides both the wording and the colour.
                                Text(
                                    text = ntripStatus .value,
                                    color = when {
                                        // "고정" is checked before "RTK", so a status containing
                                        // both shows green. Reordering these branches changes the
                                        // colour.
                                        ntripStatus.value.contains("고정") -> Color.Green
                                        // Any status that contains neither substring, including an
                                        // empty one, falls through to white.
                                        ntripStatus.value.contains("RTK") -> Color.Yellow
                                        else -> Color.White
                                    },
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.End
                                )
                            }


                            // This block runs only when both a fix and a destination exist,
                            // because it sits inside the non-null location branch. Setting
                            // destination to null removes the destination line and the AR button
                            // at the next recomposition.
                            destination .value?.let { searchedPoi ->
                                val distance = location.distanceTo(searchedPoi.location)
                                // bearingTo returns degrees in -180..180. Adding 360 and taking %
                                // 360 maps this to 0..360 for degreesToCardinalDirection. For
                                // example, -90 becomes 270 and 45 becomes 405 % 360 = 45.
                                val bearing = (location.bearingTo(searchedPoi.location) + 360) % 360
                                // degreesToCardinalDirection receives the bearing already
                                // normalised into the 0..360 range. Its result is appended after
                                // the distance in the text below.
                                val direction = degreesToCardinalDirection(bearing)

                                // The AR button reads currentLocation at click time, not the
                                // location captured for this frame, so it sends the newest fix.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Center
                                ) {
                                    // weight(1f) lets the text take the row's spare width and wrap
                                    // if needed, while the AR button keeps its own size at the end
                                    // of the row. The distance comes from Location.distanceTo in
                                    // metres, with two decimals, so 1234.5678 prints as 1234.57m.
                                    Text(
                                        text = "목적지: ${searchedPoi.name} - ${"%.2f".format(distance)}m, $direction",
                                        color = Color.Cyan,
                                        modifier = Modifier.weight(1f),
                                        textAlign = TextAlign.Center
                                    )

                                    // === AR안내 버튼 ===
                                    Button(
                                        onClick = { openArGuide(context, currentLocation.value, searchedPoi) },
                                        // 세로 크기를 32.dp로 고정
                                        modifier = Modifier
                                            .padding(start = 8.dp)
                                            .height(32.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = Color(0xFF00AAFF)
                                        ),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                    ) {
                                        // aspectRatio(1f) after fillMaxHeight narrows the
                                        // requested 120.dp width to the 32.dp button height minus
                                        // padding.
                                        Image(
                                            painter = painterResource(id = R.drawable.ar),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .width(120.dp)
                                                .padding(end = 8.dp, top = 4.dp, bottom = 4.dp)
                                                .fillMaxHeight()
                                                .aspectRatio(1f), // 너비를 높이에 맞춰서 줄임
                                            contentScale = ContentScale.FillHeight
                                        )
                                    }
                                    // ==============================
                                }
                            }
                        }
                    }
                }


                // Row to hold Project Name/Explored Coords (left) and button (right)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // While exploring, the project name is replaced by the tapped point's
                    // coordinates. If no point has been tapped yet, this slot stays empty.
                    if (isExploring .value) {
                        // Reading exploreLocation into a local lets the null check smart-cast it,
                        // so the formatting below uses one consistent value.
                        val loc = exploreLocation .value
                        // When exploring but no point has been tapped yet, nothing is drawn here.
                        // The row's SpaceBetween still keeps the button column on the right.
                        if (loc != null) {
                            // This is the same exact-string test as the top panel, so both panels
                            // switch between degrees and X/Y together whenever epsgCode changes.
                            val coordText = if (epsgCode .value== "4326") {
                                String.format(
                                    Locale.US,
                                    "Lat: %.7f,\nLon: %.7f",
                                    loc.latitude,
                                    loc.longitude
                                )
                            } else {
                                // transformCoordinates takes a Location, so a throwaway one
                                // carries the tapped point with only latitude and longitude set.
                                // It is not remembered, so the transform runs on every
                                // recomposition while exploring.
                                val tempLoc = Location("")
                                // Only latitude and longitude are copied onto the throwaway
                                // Location; every other field keeps the default of a freshly built
                                // Location.
                                tempLoc.latitude = loc.latitude
                                tempLoc.longitude = loc.longitude
                                val newCoords =
                                    transformCoordinates(tempLoc, epsgCode .value)
                                // A failed transform shows empty text here rather than falling
                                // back to degrees.
                                if (newCoords != null) {
                                    // Three decimals are used, as in the top panel, so an X of
                                    // 198765.4321 prints as 198765.432.
                                    String.format(
                                        Locale.US,
                                        "X: %.3f,\nY: %.3f",
                                        newCoords.x,
                                        newCoords.y
                                    )
                                } else {
                                    ""
                                }
                            }
                            // The half-transparent backdrop matches the one behind the
                            // project-name label, so this slot keeps the same look in both modes.
                            Text(
                                coordText,
                                modifier = Modifier
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .padding(horizontal = 4.dp),
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // Outside explore mode the project name is shown in yellow at 12.sp. If
                        // projectName is empty, only the prefix remains.
                        Text(
                            text = "프로젝트: ${projectName .value}",
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 4.dp),
                            color = Color.Yellow,
                            fontSize = 12.sp
                        )
                    }
                    // The 16.dp padding, together with the row's SpaceBetween, places the menu
                    // toggle and the counters at the top right, just under the status bar.
                    Column(
                        modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.End
                    ) {
                        // This toggles the bottom menu, and the label follows the same flag.
                        Button(
                            onClick = { showMenu.value = !showMenu.value },
                            modifier = Modifier.height(40.dp),
                            contentPadding = PaddingValues(
                                horizontal = 8.dp,
                                vertical = 4.dp
                            )
                        ) {
                            // The label reads the same state that the click flips. After a press,
                            // the label and the bottom bar therefore change in the same
                            // recomposition.
                            Text(if (showMenu.value) "Hide Menu" else "Show Menu")
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // T is the total number of points in the saved and the in-progress track,
                        // and P is the number of POIs. For example, 120 saved points plus 30
                        // recorded shows "T:150".
                        Text(
                            text = "T:${previousTrack.value.size + recordingTrack.value.size}" +
                                    "\nP:${poiList.value.size}",
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 4.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End
                        )
                    }
                }
            }

            // ==================================================================
            // == Right-Side Control Panel ==
            // ==================================================================
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(16.dp)
                    .offset(y = 84.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // One size is shared so every side-panel icon stays 36.dp.
                val buttonModifier = Modifier.size(36.dp)

                // == 1. '+' POI Add Button ==
                IconButton(
                    onClick =
                        {
                            val locationToSave =
                                if (isExploring.value) exploreLocation.value?.let {
                                    // In explore mode the tapped map point becomes a Location with
                                    // provider "explored", stamped with the current time. If
                                    // exploreLocation is null, nothing is saved. The button itself
                                    // stays disabled until a real fix exists, even while
                                    // exploring.
                                    Location("explored")
                                        .apply {
                                            // A new Location is built on every press from the
                                            // tapped LatLong, so a later tap on the map does not
                                            // change a point that has already been handed on.
                                            latitude = it.latitude
                                            longitude = it.longitude
                                            // The timestamp is the time of the press, because a
                                            // tapped map point has no fix time of its own.
                                            time = System.currentTimeMillis()
                                        }
                                } else currentLocation.value
                            if (locationToSave != null) {
                                // poiLocationToAdd is set in every mode. Polyline drawing is
                                // checked before polygon drawing, and the POI type dialog opens
                                // only when neither is active. Each press in a drawing mode
                                // appends one point and opens that mode's action dialog.
                                poiLocationToAdd.value = locationToSave
                                // The list is replaced with a new one rather than changed in
                                // place, so the state holds a new value and the map redraws the
                                // line being drawn. For example, with two points drawn, a third
                                // press makes the list three long.
                                if (isDrawingPolyline.value) {drawingPolylinePoints.value = drawingPolylinePoints.value + locationToSave
                                    showPolylineActionDialog.value = true}
                                else if (isDrawingPolygon.value) { drawingPolygonPoints.value = drawingPolygonPoints.value + locationToSave
                                    // Polygon points grow the same way. If both drawing flags are
                                    // true, only the polyline branch runs.
                                    showPolygonActionDialog.value = true }else{
                                    // Only outside both drawing modes does a press lead to the POI
                                    // type choice. That choice has poiLocationToAdd, which was set
                                    // a few lines above, available to it.
                                    showPoiTypeSelectionDialog.value = true
                                }
                            }
                        },
                    enabled = (currentLocation.value != null)
                ) { Icon(painterResource(R.drawable.icpluss), "Add POI", modifier = buttonModifier) }

                // == 2. REC/SAV Button ==
                if (isRecording.value) {
                    // This only asks for confirmation. Recording continues until the stop dialog
                    // acts on isRecording.
                    IconButton(onClick = { showStopRecordingDialog.value = true }) {
                        // This uses the same drawable as the bottom SAV button, but here a press
                        // only raises the stop-recording confirmation.
                        Icon(
                            painterResource(R.drawable.save),
                            "Stop Recording",
                            modifier = buttonModifier
                        )
                    }
                } else {
                    // The finished segment is appended to previousTrack before recordingTrack is
                    // cleared. Swapping these two steps would drop the last recording's points.
                    // lastRecordingTime is reset to 0L so the new session starts with no previous
                    // sample time.
                    IconButton(
                        onClick = {
                            previousTrack.value = previousTrack .value+recordingTrack .value
                            recordingTrack .value= emptyList()
                            isRecording.value=true
                            lastRecordingTime .value= 0L
                        }
                    ) {
                        // Worked case: with 100 points in previousTrack and 20 in recordingTrack,
                        // one press leaves 120 and 0. The T counter reads 120 both before and
                        // after the press.
                        Icon(painterResource(R.drawable.record), "Start Recording", modifier = buttonModifier)
                    }
                }

                // == 3. GOTOC Button ==
                IconButton(
                    onClick =
                        {
                            centerOnGpsTrigger.value += 1
                            isExploring.value = false
                        },
                    enabled = currentLocation.value != null
                ) { Icon(painterResource(R.drawable.gotoc), "Current", modifier = buttonModifier) }

// == 4. 정보 ==
                IconButton(
                    onClick = { showAboutDialog.value = true }
                ) { Icon(painterResource(R.drawable.graph), "About", modifier = buttonModifier) }
// == 5. 경로 종단면 ==
                IconButton(
                    onClick = { showAltitudeProfileDialog.value = true }
                ) { Icon(painterResource(R.drawable.oldroad), "Altitude Profile", modifier = buttonModifier) }

                // == 6. POI 목록 ==
                IconButton(
                    onClick = { showPoiSelectionDialog.value = true }
                ) { Icon(painterResource(R.drawable.poi), "POI list", modifier = buttonModifier) }
            }

            // The bottom bar exists only while showMenu is true; hiding it removes these buttons
            // from composition.
            if (showMenu.value) {
                // == Bottom Menu Bar ==
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(16.dp, 8.dp)
                        .background(Color.Black.copy(alpha = 0.5f))
                ) {
                    // This bottom row has its own 36.dp modifier, so its icons match the size of
                    // the side-panel icons.
                    val buttonModifier = Modifier.size(36.dp)
                    // The LOA button opens the system document picker limited to the two XML MIME
                    // types. The chosen Uri, or null if cancelled, comes back through
                    // themeLauncher's callback.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // == OPN Button ==
                        IconButton(onClick = { showLoadMenu.value = true }) {
                            // Each bottom button only raises its own flag and does no file work
                            // itself. Whatever observes showLoadMenu, showSaveDialog,
                            // showOpenFileActionsDialog or showDeleteOptionsDialog carries out the
                            // action.
                            Icon(
                                painterResource(R.drawable.tuk),
                                contentDescription = "Open File(s)",
                                modifier = buttonModifier
                            )
                        }

                        // == SAV Button ==
                        IconButton(onClick = { showSaveDialog.value = true }) {
                            // This drawable is the same as the side panel's stop-recording icon.
                            // The contentDescription is what tells the two apart for accessibility
                            // services.
                            Icon(
                                painterResource(R.drawable.save),
                                contentDescription = "Save File(s)",
                                modifier = buttonModifier
                            )
                        }

                        // == OPF Button ==
                        IconButton(onClick = { showOpenFileActionsDialog.value = true }) {
                            Icon(
                                painterResource(R.drawable.opf),
                                contentDescription = "Open Project",
                                modifier = buttonModifier
                            )
                        }

                        // == LOA Button ==
                        IconButton(onClick = { themeLauncher.launch(arrayOf("application/xml", "text/xml")) }) {
                            Icon(
                                painterResource(R.drawable.loa),
                                contentDescription = "Load Theme",
                                modifier = buttonModifier
                            )
                        }

                        // == DEL Button ==
                        IconButton(onClick = { showDeleteOptionsDialog.value = true }) {
                            Icon(
                                painterResource(R.drawable.del),
                                contentDescription = "Delete Options",
                                modifier = buttonModifier
                            )
                        }
                        // == SET Button ==
                        IconButton(onClick = { showSettingsDialog.value = true }) {
                            // The same flag is cleared by DeviceScannerDialog's onDismiss in the
                            // Bluetooth dialog above.
                            Icon(painterResource(R.drawable.setting), contentDescription = "설정", modifier = buttonModifier)
                        }
                    }
                }
            }
        }
    }

// The current fix is pushed to ARLocationManager before the activity starts, so the AR screen
// begins with it. A null location skips the push but still launches. No FLAG_ACTIVITY_NEW_TASK is
// added, so context must be an Activity context.
private fun openArGuide(context: Context, location: Location?, dest: PoiPoint) {
    // ARLocationManager에 위치 정보 업데이트
    if (location != null) {
        // The fix is pushed into ARLocationManager inside the click handler, before the Intent is
        // even built, so the manager already holds it when the AR activity starts.
        ARLocationManager.updateLocation(location)
    }

    // Intent 생성 및 실행
    val intent = Intent(context, com.example.ar_goto.MainActivity::class.java).apply {
        // These extra keys are the contract with the AR activity. Renaming one here without
        // changing the reader breaks the hand-off.
        putExtra("TARGET_LAT", dest.location.latitude)
        // Latitude and longitude are sent as Double extras taken from the destination's own
        // location, never from an explored or tapped map point.
        putExtra("TARGET_LNG", dest.location.longitude)
        // The name goes along as a plain String extra, unchanged from the PoiPoint.
        putExtra("TARGET_NAME", dest.name)
    }
    // Started from an Activity context, the AR screen opens on the same task above this one.
    // Leaving it returns to this screen with the state intact, because all of that state is held
    // by the caller.
    context.startActivity(intent)
}
}
