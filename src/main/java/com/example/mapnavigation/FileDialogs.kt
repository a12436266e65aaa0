/*
 * Builds the load and save dialogs of the bottom menu and connects each button to a system
 * document picker whose result callback reads or writes the activity's shared state. A button
 * first clears the dialog's flag on the activity and then launches a picker. When the picker
 * returns, its callback parses or serializes the file and writes the result into the state holders
 * of MainActivity. The DXF coordinate choice and the DXF export settings are local states of this
 * composable and are shared by the load menu and the export dialog. Both menus therefore show the
 * same current choice.
 */
package com.example.mapnavigation

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// DXF 좌표계: DxfParser가 아는 코드 (GpxToDxfConverter는 앞의 Bessel 셋을 모른다)
private val dxfEpsgOptions = listOf(
    "2096 - 서부(Bessel)", "2097 - 중부(Bessel)", "2098 - 동부(Bessel)",
    "5174 - 중부(Korean1985)", "5175 - 서부(Korean1985)", "5176 - 동부(Korean1985)", "5177 - 동해(Korean1985)",
    "5181 - GRS80/Y50만", "5185 - GRS80 서부원점", "5186 - GRS80 중부원점", "5187 - GRS80 동부원점", "5188 - GRS80 동해원점"
)

// 이보다 큰 DXF는 불러오지 않는다
private const val MAX_DXF_BYTES = 30L * 1024 * 1024

/**
 * Stamps exported file names with year, month, day, an underscore, then hours, minutes and
 * seconds, using the current time. The locale is fixed to US so the digits do not change with the
 * phone's language.
 */
private fun fileStamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

/**
 * The file jobs of the bottom menu: OPN (showLoadMenu: GPX, DXF, GeoJSON, map source), SAV
 * (showSaveDialog: project, GPX, POIs, DXF) and OPF (showOpenFileActionsDialog: a saved project).
 * The launchers stay registered while the dialogs come and go, so a picker's result always finds
 * its callback. Reading and writing run on Dispatchers.IO; results are shown on the main thread.
 */
@Composable
fun FileDialogs(activity: MainActivity) {
    val a = activity
    // The scope is tied to this composable, so file jobs started from it are cancelled if
    // FileDialogs leaves the composition.
    val scope = rememberCoroutineScope()
    // Kept in remember so recomposition does not create a new Gson for every frame.
    val gson = remember { Gson() }
    // These two flags are local rather than fields of the activity, because only the save menu's
    // content and the dialogs below open and close them.
    val showSavePoiFormatDialog = remember { mutableStateOf(false) }
    val showDxfSettingsDialog = remember { mutableStateOf(false) }
    // Starts from the app's EPSG code, except that the geographic code 4326 becomes 5186: with
    // epsgCode "4326" the DXF choice is "5186", and with "5187" it stays "5187".
    val dxfEpsg = remember { mutableStateOf(if (a.epsgCode.value == "4326") "5186" else a.epsgCode.value) }
    val dxfEpsgExpanded = remember { mutableStateOf(false) }
    val dxfTextSize = remember { mutableStateOf("1.0") }
    // The three colour numbers are passed unchanged to saveDxfFile together with the text size.
    val dxfTrackColor = remember { mutableStateOf(1) }
    val dxfPointColor = remember { mutableStateOf(5) }
    val dxfTextColor = remember { mutableStateOf(7) }

    // --- 불러오기 ---
    val gpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // Parsing runs directly in the result callback. If the stream cannot be opened, the
            // callback returns without any toast.
            val (tracks, pois) = a.contentResolver.openInputStream(uri)?.use { parseGpx(it) } ?: return@rememberLauncherForActivityResult
            // Hands the parsed tracks and POIs to applyLoadedGpx together with the activity's
            // track and POI holders.
            applyLoadedGpx(tracks, pois, a, a.previousTrack, a.poiList)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(a, "GPX 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    // Unlike GPX, a DXF file is read on Dispatchers.IO, and every UI step is sent back to
    // Dispatchers.Main.
    val dxfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) {
            try {
                // The size is read before parsing. If no descriptor opens, the size counts as 0
                // and the file goes on to the parser.
                val size = a.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
                // The limit is 30 × 1024 × 1024 = 31,457,280 bytes, so a file of 31,457,281 bytes
                // is refused with a toast.
                if (size > MAX_DXF_BYTES) {
                    withContext(Dispatchers.Main) { showOversizedDxfToast(a, size) }
                    return@launch
                }
                // Parses with the coordinate code selected at the moment the picker returns, which
                // is the one chosen in the load menu's coordinate item.
                val data = a.contentResolver.openInputStream(uri)?.use { DxfParser().parse(it, dxfEpsg.value) } ?: return@launch
                // Goes back to the main thread because loadDxfData writes Compose state that the
                // map reads.
                withContext(Dispatchers.Main) { loadDxfData(data, a, a.dxfLines, a.dxfPolygons, a.poiList) }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { showDxfLoadError(a, e) }
            }
        }
    }
    val geoJsonLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A missing "coordinates" array or a malformed JSON text makes parseGeoJson throw, and
            // that error ends in the toast below.
            val (lines, polygons) = a.contentResolver.openInputStream(uri)?.use { parseGeoJson(it) } ?: return@rememberLauncherForActivityResult
            // The result goes to the reference line and polygon holders, not to the DXF ones, so
            // GeoJSON and DXF geometry stay separate.
            appendReferenceGeometry(lines, polygons, a.referenceLines, a.referencePolygons)
            Toast.makeText(a, "GeoJSON을 불러왔습니다. (선: ${lines.size}, 면: ${polygons.size})", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(a, "GeoJSON 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    val mapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Stores the persistent read grant and the URI before switching the map type, so the
            // offline map can still be opened after a restart.
            a.keepUri(uri, "map_uri")
            a.mapUri.value = uri
            a.mapType.value = MapType.OFFLINE
            // Saves the enum name, which loadSavedState later matches against MapType.entries.
            a.sharedPrefs.edit().putString("map_type", MapType.OFFLINE.name).apply()
        }
    }
    val projectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // Every setting and list holder is passed in, so opening a project replaces the
            // tracks, POIs, polygons, calibration and map choice together.
            loadProjectFromUri(
                a, uri, gson, a.sharedPrefs, a.projectName, a.epsgCode, a.mapOffsetX, a.mapOffsetY, a.altitudeOffset,
                a.isCalibrationEnabled, a.calOffsetX, a.calOffsetY, a.recordingInterval, a.previousTrack,
                a.recordingTrack, a.poiList, a.userPolygons, a.mapUri, a.themeUri, a.mapType
            )
        }
    }

    // --- 저장 ---
    val saveProjectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // Gets the same holders as loadProjectFromUri, which lets a saved project be read back
            // into the same fields.
            saveProject(
                a.sharedPrefs, gson, a, uri, a.previousTrack, a.recordingTrack, a.poiList, a.userPolygons,
                a.projectName, a.epsgCode, a.mapOffsetX, a.mapOffsetY, a.altitudeOffset, a.isCalibrationEnabled,
                a.calOffsetX, a.calOffsetY, a.recordingInterval, a.mapUri, a.themeUri, a.mapType
            )
        }
    }
    val exportTrackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            try {
                // The finished track and the one being recorded are joined, so one GPX file holds
                // both, followed by the user polygons.
                val gpx = createGpxTrackString(a.previousTrack.value + a.recordingTrack.value, a.userPolygons.value)
                // The GPX text is written as UTF-8 bytes so the Korean names stay readable.
                a.contentResolver.openOutputStream(uri)?.use { it.write(gpx.toByteArray(Charsets.UTF_8)) }
                withContext(Dispatchers.Main) { Toast.makeText(a, "GPX 파일이 저장되었습니다.", Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { Toast.makeText(a, "GPX 저장 오류: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }
    val poiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { savePoiGpxFile(a, uri, a.poiList) }
    }
    val poiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { savePoiCsvFile(a, uri, a.poiList, a.epsgCode) }
    }
    val dxfSaveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/dxf")) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // Text that is not a number falls back to 1: "2.5" gives 2.5f, and "abc" gives 1f. The
            // value is wrapped in a fresh state because saveDxfFile takes a state holder.
            val textSize = mutableStateOf(dxfTextSize.value.toFloatOrNull() ?: 1f)
            saveDxfFile(
                a, uri, a.previousTrack, a.recordingTrack, a.poiList, a.userPolygons,
                dxfEpsg, textSize, dxfTrackColor, dxfPointColor, dxfTextColor
            )
        }
    }

    // == OPN: 불러오기 메뉴 ==
    if (a.showLoadMenu.value) {
        // Closes the load menu before launching, so the menu is already gone when the picker's
        // result comes back.
        val pick: (() -> Unit) -> Unit = { launch -> a.showLoadMenu.value = false; launch() }
        AlertDialog(
            onDismissRequest = { a.showLoadMenu.value = false },
            title = { Text("불러오기") },
            text = {
                LazyColumn {
                    item { Button(onClick = { pick { gpxLauncher.launch(arrayOf("*/*")) } }, Modifier.fillMaxWidth()) { Text("GPX 불러오기") } }
                    // CoordinateSystemItem returns a value that is called with the lazy item
                    // scope. Here it shows the full list, including the three Bessel codes that
                    // DxfParser accepts.
                    item { CoordinateSystemItem(dxfEpsgExpanded, dxfEpsg, dxfEpsgOptions)(this) }
                    item { Button(onClick = { pick { dxfLauncher.launch(arrayOf("*/*")) } }, Modifier.fillMaxWidth()) { Text("DXF 불러오기") } }
                    item { Button(onClick = { pick { geoJsonLauncher.launch(arrayOf("*/*")) } }, Modifier.fillMaxWidth()) { Text("GeoJSON 불러오기") } }
                    item { HorizontalDivider() }
                    item { Button(onClick = { pick { mapLauncher.launch(arrayOf("*/*")) } }, Modifier.fillMaxWidth()) { Text("오프라인 지도(.map) 열기") } }
                    // An online source only changes and saves the map type. The offline map URI is
                    // kept, so switching back to OFFLINE reuses it.
                    val online = listOf(MapType.GOOGLE_SATELLITE to "구글 위성지도", MapType.VWORLD_STREET to "브이월드 일반지도", MapType.VWORLD_SATELLITE to "브이월드 위성지도")
                    online.forEach { (type, label) ->
                        item {
                            Button(onClick = {
                                pick {
                                    a.mapType.value = type
                                    a.sharedPrefs.edit().putString("map_type", type.name).apply()
                                }
                            }, Modifier.fillMaxWidth()) { Text(label) }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { Button(onClick = { a.showLoadMenu.value = false }) { Text("취소") } }
        )
    }

    // == SAV: 저장 메뉴 ==
    if (a.showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = { a.showSaveDialog.value = false },
            title = { Text("저장") },
            text = {
                MainScreenColumnContent(
                    saveProjectLauncher, exportTrackLauncher, a.showSaveDialog, a.projectName, a.previousTrack,
                    a.recordingTrack, a.userPolygons, showSavePoiFormatDialog, a.poiList, a.epsgCode, dxfEpsg,
                    showDxfSettingsDialog
                )
            },
            confirmButton = {}
        )
    }
    // CSV sits on the confirm button and GPX on the dismiss button, so tapping outside the dialog
    // picks neither.
    if (showSavePoiFormatDialog.value) {
        AlertDialog(
            onDismissRequest = { showSavePoiFormatDialog.value = false },
            title = { Text("POI 내보내기 형식") },
            text = { Text("CSV 좌표는 설정의 좌표계(EPSG:${a.epsgCode.value})로 저장됩니다.") },
            confirmButton = {
                Button(onClick = { showSavePoiFormatDialog.value = false; poiCsvLauncher.launch(fileStamp() + "_P.csv") }) { Text("CSV") }
            },
            dismissButton = {
                Button(onClick = { showSavePoiFormatDialog.value = false; poiGpxLauncher.launch(fileStamp() + "_P.gpx") }) { Text("GPX") }
            }
        )
    }
    // Shares dxfEpsg and dxfEpsgExpanded with the load menu, so a coordinate chosen in one dialog
    // appears in the other.
    if (showDxfSettingsDialog.value) {
        AlertDialog(
            onDismissRequest = { showDxfSettingsDialog.value = false },
            title = { Text("DXF 내보내기 설정") },
            text = {
                LazyColumn {
                    // GpxToDxfConverter는 Bessel 좌표계를 모른다
                    item { CoordinateSystemItem(dxfEpsgExpanded, dxfEpsg, dxfEpsgOptions.drop(3))(this) }
                    // The settings items write straight into the local states that dxfSaveLauncher
                    // reads when the file is created.
                    item { TextSizeItem(dxfTextSize)(this) }
                    item { TrackColorItem(dxfTrackColor)(this) }
                    item { PointColorItem(dxfPointColor)(this) }
                    item { TextColorItem(dxfTextColor)(this) }
                }
            },
            confirmButton = {
                Button(onClick = { showDxfSettingsDialog.value = false; dxfSaveLauncher.launch(fileStamp() + ".dxf") }) { Text("저장") }
            },
            dismissButton = { Button(onClick = { showDxfSettingsDialog.value = false }) { Text("취소") } }
        )
    }

    // == OPF: 프로젝트 열기 ==
    if (a.showOpenFileActionsDialog.value) {
        // Asks for confirmation first, because the loaded project replaces the current tracks,
        // POIs, areas and settings.
        AlertDialog(
            onDismissRequest = { a.showOpenFileActionsDialog.value = false },
            title = { Text("프로젝트 열기") },
            text = { Text("저장된 프로젝트(.json)를 불러오면 현재 트랙, POI, 구역과 설정이 바뀝니다.") },
            confirmButton = {
                Button(onClick = {
                    a.showOpenFileActionsDialog.value = false
                    projectLauncher.launch(arrayOf("application/json", "*/*"))
                }) { Text("불러오기") }
            },
            dismissButton = { Button(onClick = { a.showOpenFileActionsDialog.value = false }) { Text("취소") } }
        )
    }
}
