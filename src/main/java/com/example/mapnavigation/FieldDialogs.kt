/*
 * Draws the field-work dialogs from MainActivity's state flags and writes each choice straight
 * back into the activity's list and mode states. Adding a POI, a line or a polygon starts in the
 * POI dialog, which either appends a PoiPoint or seeds the first drawing point and turns a drawing
 * mode on. DrawingActionDialog later keeps or drops the drawn shape. The POI list sets the
 * destination, the altitude profile plots the combined track, and the delete options lead to a
 * confirmation held only in this composable.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.mapsforge.core.model.LatLong

// POI types in iconIndex order from 1, the standard symbol (GPX <sym>).
private val poiTypeLabels = listOf("일반", "기준점", "시설물")

/**
 * The dialogs behind the main screen's field buttons: stop recording, POI type (and the start of
 * a line or polygon), the two drawing action dialogs, the POI list, the altitude profile and the
 * delete options with the clear-all confirmation. Each is shown while its flag is true; every
 * action clears that flag itself.
 */
@Composable
fun FieldDialogs(activity: MainActivity) {
    val a = activity
    // Only the delete options open this one, so it is held here rather than in MainActivity.
    val showConfirmDeleteAllDialog = remember { mutableStateOf(false) }

    // --- 기록 중지 ---
    if (a.showStopRecordingDialog.value) {
        // Stopping keeps the recorded points; the next "Start Recording" moves them to
        // previousTrack.
        AlertDialog(
            onDismissRequest = { a.showStopRecordingDialog.value = false },
            title = { Text("기록 중지") },
            text = { Text("트랙 기록을 중지하시겠습니까?") },
            confirmButton = {
                Button(onClick = {
                    a.isRecording.value = false
                    a.showStopRecordingDialog.value = false
                }) { Text("중지") }
            },
            dismissButton = {
                Button(onClick = { a.showStopRecordingDialog.value = false }) { Text("계속") }
            }
        )
    }

    // --- POI 종류 선택 (선/면 그리기 시작) ---
    if (a.showPoiTypeSelectionDialog.value) {
        // Name and type start afresh each time the dialog opens.
        val name = remember { mutableStateOf("POI ${a.poiList.value.size + 1}") }
        // iconIndex is 1-based: the radio for poiTypeLabels[i] sets i + 1, so the default 1 is 일반
        // and 3 is 시설물. The default name counts existing POIs, e.g. three saved POIs give "POI 4".
        val iconIndex = remember { mutableStateOf(1) }
        // close only clears the flag; once the block stops composing, the remembered name and type
        // are dropped, which is why they restart on the next opening.
        val close = { a.showPoiTypeSelectionDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("POI 추가") },
            text = {
                Column {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("이름") },
                        singleLine = true
                    )
                    poiTypeLabels.forEachIndexed { i, label ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = iconIndex.value == i + 1, onClick = { iconIndex.value = i + 1 }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so the row's selectable handles the tap once, for
                            // both the row and the radio.
                            RadioButton(selected = iconIndex.value == i + 1, onClick = null)
                            Text(label)
                        }
                    }
                    HorizontalDivider()
                    // The point becomes the first point of a line or polygon; each later "Add POI"
                    // adds the next one and opens that mode's action dialog.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The first point is set only when poiLocationToAdd holds a location; the
                        // drawing mode turns on either way, and the dialog closes without adding a
                        // POI.
                        Button(onClick = {
                            a.poiLocationToAdd.value?.let { a.drawingPolylinePoints.value = listOf(it) }
                            a.isDrawingPolyline.value = true
                            close()
                        }) { Text("선 그리기") }
                        // Same as for a line, but the seed goes to the polygon point list and
                        // polygon mode turns on.
                        Button(onClick = {
                            a.poiLocationToAdd.value?.let { a.drawingPolygonPoints.value = listOf(it) }
                            a.isDrawingPolygon.value = true
                            close()
                        }) { Text("면 그리기") }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    a.poiLocationToAdd.value?.let { a.poiList.value = a.poiList.value + PoiPoint(it, name.value, iconIndex.value) }
                    close()
                }) { Text("추가") }
            },
            dismissButton = { Button(onClick = close) { Text("취소") } }
        )
    }

    // --- 선 그리기 ---
    if (a.showPolylineActionDialog.value) {
        // A finished line joins the reference lines, drawn in the drawing line's magenta.
        DrawingActionDialog(
            title = "선 그리기",
            pointCount = a.drawingPolylinePoints.value.size,
            onContinue = { a.showPolylineActionDialog.value = false },
            onFinish = {
                val line = StyledPolyline(a.drawingPolylinePoints.value.map { LatLong(it.latitude, it.longitude) }, android.graphics.Color.MAGENTA, 4f)
                appendReferenceGeometry(listOf(line), emptyList(), a.referenceLines, a.referencePolygons)
            },
            onEnd = {
                a.drawingPolylinePoints.value = emptyList()
                a.isDrawingPolyline.value = false
                a.showPolylineActionDialog.value = false
            }
        )
    }

    // --- 면 그리기 ---
    if (a.showPolygonActionDialog.value) {
        // A finished polygon is kept with the user polygons (saved in app_prefs and exported).
        DrawingActionDialog(
            title = "면 그리기",
            pointCount = a.drawingPolygonPoints.value.size,
            onContinue = { a.showPolygonActionDialog.value = false },
            onFinish = { a.userPolygons.value = a.userPolygons.value + listOf(a.drawingPolygonPoints.value) },
            onEnd = {
                a.drawingPolygonPoints.value = emptyList()
                a.isDrawingPolygon.value = false
                a.showPolygonActionDialog.value = false
            }
        )
    }

    // --- POI 목록: 고른 POI가 목적지가 된다 ---
    if (a.showPoiSelectionDialog.value) {
        // Picking a POI makes it the destination and closes the list; the list itself stays
        // unchanged.
        val close = { a.showPoiSelectionDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("POI 목록") },
            text = {
                if (a.poiList.value.isEmpty()) {
                    Text("저장된 POI가 없습니다.")
                } else {
                    // The column scrolls so a long POI list fits in the dialog.
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // Each entry shows the type label for its iconIndex, e.g. 2 shows 기준점,
                        // while an index outside 1..3 such as 5 is shown as the number "5".
                        a.poiList.value.forEach { poi ->
                            TextButton(onClick = {
                                a.destination.value = poi
                                close()
                            }) { Text("${poi.name} (${poiTypeLabels.getOrElse(poi.iconIndex - 1) { poi.iconIndex.toString() }})") }
                        }
                    }
                }
            },
            confirmButton = { Button(onClick = close) { Text("닫기") } }
        )
    }

    // --- 경로 종단면 ---
    if (a.showAltitudeProfileDialog.value) {
        // Points from previousTrack come first, then recordingTrack, and distances accumulate
        // across the join.
        AltitudeProfileDialog(
            track = a.previousTrack.value + a.recordingTrack.value,
            altitudeOffset = a.altitudeOffset.value,
            onDismiss = { a.showAltitudeProfileDialog.value = false }
        )
    }

    // --- 삭제 옵션 ---
    if (a.showDeleteOptionsDialog.value) {
        // Like the save menu, every action first closes this dialog. The lists are written back to
        // app_prefs by MainActivity's list effect.
        val close = { a.showDeleteOptionsDialog.value = false }
        // Each delete button closes the options dialog before running its action, so the
        // confirmation opened by the last button replaces it rather than stacking on it.
        val deleteButton: @Composable (String, () -> Unit) -> Unit = { label, delete ->
            Button(onClick = { close(); delete() }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("삭제") },
            text = {
                Column {
                    // Both the finished and the in-progress track are cleared.
                    deleteButton("트랙 삭제") {
                        a.previousTrack.value = emptyList()
                        a.recordingTrack.value = emptyList()
                    }
                    deleteButton("POI 삭제") { a.poiList.value = emptyList() }
                    deleteButton("DXF 삭제") {
                        a.dxfLines.value = emptyList()
                        a.dxfPolygons.value = emptyList()
                    }
                    // Reference lines and polygons, including lines finished with 선 그리기, are
                    // cleared together.
                    deleteButton("참조 도형 삭제") {
                        a.referenceLines.value = emptyList()
                        a.referencePolygons.value = emptyList()
                    }
                    // Only polygons drawn with 면 그리기 are cleared here; DXF polygons have their own
                    // button.
                    deleteButton("폴리곤 삭제") { a.userPolygons.value = emptyList() }
                    HorizontalDivider()
                    // This button only opens the confirmation; nothing is deleted until that
                    // dialog's confirm button acts.
                    deleteButton(stringResources.labelClearAllData) { showConfirmDeleteAllDialog.value = true }
                }
            },
            confirmButton = { Button(onClick = close) { Text("닫기") } }
        )
    }

    // The confirmation flag lives in this composable, so it resets when FieldDialogs leaves
    // composition.
    if (showConfirmDeleteAllDialog.value) {
        // Cancelling or dismissing only clears the local flag and leaves all data in place.
        AlertDialog(
            onDismissRequest = { showConfirmDeleteAllDialog.value = false },
            title = { Text("전체 삭제 확인") },
            text = { Text("트랙, POI, DXF, 참조 도형과 폴리곤을 모두 삭제합니다. 계속하시겠습니까?") },
            confirmButton = {
                ClearAllDataButton(
                    a.sharedPrefs, a.previousTrack, a.recordingTrack, a.poiList, a.dxfLines, a.dxfPolygons,
                    a.referenceLines, a.referencePolygons, a.userPolygons, showConfirmDeleteAllDialog
                )
            },
            dismissButton = { Button(onClick = { showConfirmDeleteAllDialog.value = false }) { Text("취소") } }
        )
    }
}

/**
 * Go on (close, keep drawing), finish (keep the shape, then end) or cancel (end, drop the points).
 */
@Composable
private fun DrawingActionDialog(title: String, pointCount: Int, onContinue: () -> Unit, onFinish: () -> Unit, onEnd: () -> Unit) {
    // Tapping outside counts as 계속, so the points are kept and drawing goes on.
    AlertDialog(
        onDismissRequest = onContinue,
        title = { Text(title) },
        text = { Text("점 ${pointCount}개") },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onContinue) { Text("계속") }
                // onFinish runs before onEnd because onEnd clears the point list that onFinish
                // reads.
                Button(onClick = { onFinish(); onEnd() }) { Text("완료") }
            }
        },
        dismissButton = { Button(onClick = onEnd) { Text("취소") } }
    )
}

/**
 * Altitude less the altitude offset against the distance along the track, summed point to point.
 */
@Composable
private fun AltitudeProfileDialog(track: List<Location>, altitudeOffset: Float, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("경로 종단면") },
        text = {
            if (track.size < 2) {
                // Fewer than two points cannot make a profile; this branch also keeps min, max and
                // last from running on an empty list.
                Text("종단면을 그리려면 트랙 점이 2개 이상 필요합니다.")
            } else {
                // runningFold seeds (0, first point), so the first step adds 0; drop(1) removes
                // the seed, leaving one distance per point. Example: steps of 10 m and 15 m over
                // three points give [0, 10, 25].
                val distances = track.runningFold(0f to track.first()) { (d, prev), loc -> (d + prev.distanceTo(loc)) to loc }
                    .drop(1).map { it.first }
                // altitude is a Double, so subtracting the Float offset yields Double values.
                val altitudes = track.map { it.altitude - altitudeOffset }
                val minAlt = altitudes.min()
                val maxAlt = altitudes.max()
                Column {
                    // The summary shows the point count, the total distance (the last cumulative
                    // value) and the altitude range.
                    Text(
                        String.format(
                            Locale.US, "점 %d개, 거리 %.1fm, 고도 %.2fm ~ %.2fm",
                            track.size, distances.last(), minAlt, maxAlt
                        )
                    )
                    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                        // A flat track lies along the bottom, a track that never moves along the left edge.
                        val spanD = distances.last().takeIf { it > 0f } ?: 1f
                        val spanA = (maxAlt - minAlt).takeIf { it > 0.0 } ?: 1.0
                        // at(i) maps distance to x across the full width and altitude to y within
                        // the middle 90% of the height: on a 200 px canvas, the top altitude lands
                        // at y = 10 and the lowest at y = 190.
                        fun at(i: Int) = Offset(
                            size.width * distances[i] / spanD,
                            size.height * (1f - ((altitudes[i] - minAlt) / spanA).toFloat()) * 0.9f + size.height * 0.05f
                        )
                        // The grey baseline is the canvas's bottom edge, below the lowest plotted
                        // point.
                        drawLine(Color.Gray, Offset(0f, size.height), Offset(size.width, size.height))
                        val path = Path().apply {
                            // The path starts at the first point and joins every later point in
                            // track order.
                            moveTo(at(0).x, at(0).y)
                            for (i in 1 until track.size) lineTo(at(i).x, at(i).y)
                        }
                        // The stroke width is 3 dp converted to pixels for the current density.
                        drawPath(path, Color.Blue, style = Stroke(width = 3.dp.toPx()))
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("닫기") } }
    )
}
