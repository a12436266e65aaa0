/*
 * Handles fused location updates by filtering each batch's last fix, tracking its bearing,
 * applying optional calibration and publishing the result to currentLocation and
 * ARLocationManager. While recording, it also appends fixes to recordingTrack at most once per
 * recordingInterval seconds. All state is read from and written to the MutableState holders passed
 * to the constructor.
 */
package com.example.mapnavigation

import android.location.Location

import androidx.compose.runtime.MutableState

import com.example.ar_goto.ARLocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class MainLocationCallback(
    private val lastKnownBearing: MutableState<Float>,
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        val internalLocation = locationResult.lastLocation ?: return

        // Drop inaccurate fixes and the 0,0 position
        if (internalLocation.accuracy > 30 || (internalLocation.latitude == 0.0 && internalLocation.longitude == 0.0)) return

        // Bearing is stored before the external-source check, so it keeps updating while Bluetooth
        // or NTRIP supplies positions.
        if (internalLocation.hasBearing()) {
            lastKnownBearing.value = internalLocation.bearing
        }

        // Fused locations are ignored while a Bluetooth or NTRIP source is connected
        if (isBluetoothConnected.value || isNtripConnected.value) return

        // applyCalibration receives the raw fix together with the current X and Y offsets.
        val newLoc = if (isCalibrationEnabled.value) {
            applyCalibration(
                internalLocation,
                calOffsetX.value,
                calOffsetY.value
            )
        } else {
            internalLocation
        }

        currentLocation.value = newLoc
        ARLocationManager.updateLocation(newLoc)

        if (isRecording.value) {
            val currentTime = System.currentTimeMillis()
            // The first fix of an empty track is always kept. Otherwise the interval is in
            // seconds: with 2.5 it becomes 2500 ms, so a fix 2400 ms after the last kept one is
            // skipped and one at 2600 ms is kept.
            if (recordingTrack.value.isEmpty() || (currentTime - lastRecordingTime.value) >= (recordingInterval.value * 1000)) {
                // A new list is built and assigned rather than mutating the old one, so the state
                // holder receives a new value.
                recordingTrack.value = recordingTrack.value + newLoc
                lastRecordingTime.value = currentTime
            }
        }
    }
}
