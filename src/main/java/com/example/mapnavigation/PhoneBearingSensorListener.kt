/*
 * Listens for rotation-vector sensor events and writes the phone's compass azimuth into the shared
 * state, in degrees from 0 up to 360. Other sensor types are ignored.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

class PhoneBearingSensorListener(
    private val phoneBearing: MutableState<Float>
) : android.hardware.SensorEventListener {

    override fun onSensorChanged(event: android.hardware.SensorEvent?) {
        if (event?.sensor == null) return
        if (event.sensor.type == android.hardware.Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            android.hardware.SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            android.hardware.SensorManager.getOrientation(rotationMatrix, orientation)
            var azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            // getOrientation gives azimuth in radians from -π to π, so the degrees run from -180
            // to 180. Adding 360 and taking the remainder maps -90 to 270 and leaves 45 as 45.
            azimuth = (azimuth + 360) % 360
            phoneBearing.value = azimuth
        }
    }

    override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) {}
}
