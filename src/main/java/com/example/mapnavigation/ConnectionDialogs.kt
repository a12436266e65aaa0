/*
 * Shows the settings dialog and the NTRIP data dialog from MainActivity's state flags, and stores
 * point-calibration offsets in both app_prefs and the activity's state. The settings callbacks
 * write back into the activity: the project name, the closing flag, a re-read of saved settings,
 * and calibration requests or clears. Calibration takes the current position and the destination
 * POI's location, adds their metre offset to any offset already active, and saves the result
 * through saveCalibration.
 */
package com.example.mapnavigation

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The settings dialog (SET) and the NTRIP data dialog (a tap on the top info bar). The Bluetooth
 * dialog itself is MainScreenContent's; the NTRIP data dialog's "블루투스 설정" button opens it.
 */
@Composable
fun ConnectionDialogs(activity: MainActivity) {
    if (activity.showSettingsDialog.value) {
        SettingsDialog(
            ntripClient = activity.ntripClient,
            ntripConnectionCallbacks = activity.ntripConnectionCallbacks,
            bluetoothStatus = activity.bluetoothStatus.value,
            ntripStatus = activity.ntripStatus.value,
            projectName = activity.projectName.value,
            onProjectNameChanged = { activity.projectName.value = it },
            onDismissRequest = { activity.showSettingsDialog.value = false },
            // Called only by "확인", after it has written every field to app_prefs.
            onIntervalSaved = { activity.readSettings() },
            isCalibrationEnabled = activity.isCalibrationEnabled.value,
            onCalibrationRequest = { requestCalibration(activity) },
            onCalibrationClear = { saveCalibration(activity, false, 0f, 0f) }
        )
    }

    if (activity.showNtripDataDialog.value) {
        AlertDialog(
            onDismissRequest = { activity.showNtripDataDialog.value = false },
            title = { Text("NTRIP 데이터") },
            text = {
                Column {
                    Text("GGA", style = MaterialTheme.typography.titleSmall)
                    // An empty string means nothing has been received yet, so a placeholder is
                    // shown instead of a blank line.
                    Text(activity.lastGngga.value.ifEmpty { "수신된 데이터가 없습니다." })
                    Text("RTCM", style = MaterialTheme.typography.titleSmall)
                    Text(activity.lastRtcm.value.ifEmpty { "수신된 데이터가 없습니다." })
                }
            },
            confirmButton = {
                Button(onClick = { activity.showNtripDataDialog.value = false }) { Text("닫기") }
            },
            dismissButton = {
                Button(onClick = {
                    activity.showNtripDataDialog.value = false
                    activity.showBluetoothDialog.value = true
                }) { Text("블루투스 설정") }
            }
        )
    }
}

// 점보정: 현재 위치(from)를 기준점인 목적지 POI(to)로 옮기는 X/Y 보정량(m)을 구해 저장한다.
// 보정이 이미 켜져 있으면 현재 위치에 그 보정이 들어 있으므로 새 보정량을 더한다.
private fun requestCalibration(activity: MainActivity) {
    val from = activity.currentLocation.value
    val to = activity.destination.value?.location
    // Both points are required; with either missing, the user only gets a toast and no stored
    // value changes.
    if (from == null || to == null) {
        Toast.makeText(activity, "현재 위치와 목적지(기준점)가 필요합니다.", Toast.LENGTH_SHORT).show()
        return
    }
    val (dx, dy) = calculateMeterOffset(from, to)
    // Example: an active offset of (1.0, -2.0) plus a new dx, dy of (0.5, 0.3) is saved as (1.5,
    // -1.7); with calibration off, the old values are ignored and (0.5, 0.3) is saved.
    val on = activity.isCalibrationEnabled.value
    saveCalibration(
        activity, true,
        (if (on) activity.calOffsetX.value else 0f) + dx,
        (if (on) activity.calOffsetY.value else 0f) + dy
    )
}

/**
 * Writes the prefs with apply(), which updates memory at once and disk in the background, then
 * mirrors the same three values into the activity's state so the UI does not wait for a reload.
 */
private fun saveCalibration(activity: MainActivity, enabled: Boolean, x: Float, y: Float) {
    activity.sharedPrefs.edit()
        .putBoolean("is_calibrated", enabled)
        .putFloat("cal_offset_x", x)
        .putFloat("cal_offset_y", y)
        .apply()
    activity.isCalibrationEnabled.value = enabled
    activity.calOffsetX.value = x
    activity.calOffsetY.value = y
}
