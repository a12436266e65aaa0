/*
 * Renders the save/export menu as a column of full-width buttons. Each action button first closes
 * this menu by setting showSaveDialog to false, then either starts a file-creation launcher with a
 * generated file name or opens another dialog by setting its flag. The track, polygon and POI
 * lists are only read here, to decide which export buttons are enabled.
 */
package com.example.mapnavigation

import android.location.Location
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reading each list's .value during composition makes the enabled flags update whenever the caller
 * replaces a list. The launchers receive only a suggested file name, and the chosen Uri goes back
 * to the caller's result callback.
 */
@Composable
fun MainScreenColumnContent(
    saveProjectLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportTrackLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showSaveDialog: MutableState<Boolean>,
    projectName: MutableState<String>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    userPolygons: MutableState<List<List<Location>>>,
    showSavePoiFormatDialog: MutableState<Boolean>,
    poiList: MutableState<List<PoiPoint>>,
    epsgCode: MutableState<String>,
    dxfEpsg: MutableState<String>,
    showDxfSettingsDialog: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // --- 프로젝트 저장 ---
        Button(
            onClick = {
                showSaveDialog.value = false

                // 파일명에는 문자와 숫자만 사용
                val nameForFile = projectName.value.filter { it.isLetterOrDigit() }
                val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                saveProjectLauncher.launch("${nameForFile}_${date}.json")
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The project file name keeps only letters and digits from projectName and adds the
            // current date, so "My Project 1!" becomes "MyProject1_<yyyyMMdd>.json". An empty or
            // all-symbol name leaves a name starting with an underscore.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("2. 프로젝트 저장", fontWeight = FontWeight.Bold)
                Text("기록된 모든 데이터를 저장")
            }}
        // Separates project saving from the export buttons below.
        Spacer(modifier = Modifier.height(4.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(4.dp))

        // --- 3. GPX 내보내기 ---
        Button(
            onClick = {
                showSaveDialog.value = false
                exportTrackLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(
                    Date()) + "_T.gpx")
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = (previousTrack.value + recordingTrack.value).isNotEmpty()
                    || userPolygons.value.isNotEmpty()
        ) {
            // The GPX name uses a timestamp down to the second plus "_T.gpx". The button is
            // enabled when the previous and recording tracks together are non-empty or any polygon
            // exists, and POIs play no part in this check.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("2. GPX 내보내기", fontWeight = FontWeight.Bold)
                Text("경과 및 기록중 트랙, 구역 정보")
            }}

        // --- 4. POI 내보내기 ---
        Button(
            onClick = {
                showSaveDialog.value = false
                showSavePoiFormatDialog.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = poiList.value.isNotEmpty()
        ) {
            // No file picker is launched here; the POI format dialog is opened instead. The button
            // is enabled only when at least one POI exists.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("3. POI 내보내기", fontWeight = FontWeight.Bold)
                Text("포인트 정보")
            }}

        // --- 5. DXF 내보내기 ---
        Button(
            onClick = {
                showSaveDialog.value = false
                val currentLocEpsg = epsgCode.value
                dxfEpsg.value = if (currentLocEpsg == "4326") "5186" else currentLocEpsg
                showDxfSettingsDialog.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = (previousTrack.value + recordingTrack.value).isNotEmpty()
                    || poiList.value.isNotEmpty()
                    || userPolygons.value.isNotEmpty()
        ) {
            // Before the DXF settings dialog opens, dxfEpsg is seeded from the current code, with
            // "4326" replaced by "5186" and any other value copied as is. Any track point, POI or
            // polygon enables the button.
            Column(modifier = Modifier.fillMaxWidth()) {
                Text("4. DXF 내보내기", fontWeight = FontWeight.Bold)
                Text("경과 및 기록중 트랙, 구역, POI 정보")
            }}

        // Cancel only closes the menu and changes no other state.
        Spacer(Modifier.height(8.dp))

        // --- 취소 버튼 ---
        Button(
            onClick = { showSaveDialog.value = false },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(Color.Gray)
        ) { Text("취소") }
    }
}
