/*
 * Compose effect cleanup that unregisters the listener from all its sensors when disposed,
 * stopping sensor callbacks once the effect leaves composition.
 */
package com.example.mapnavigation

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class SensorListenerDisposable(
    private val sensorManager: SensorManager,
    private val sensorEventListener: SensorEventListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(sensorEventListener)
    }
}
