/*
 * Cancels any running Bluetooth discovery and unregisters the broadcast receiver when the owning
 * Compose effect leaves composition.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Bluetooth discovery와 receiver 정리를 담당하는 Compose disposable effect다. */
class BluetoothScanDisposable(
  private val bluetoothAdapter: BluetoothAdapter?,
  private val context: Context,
  private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
  override fun dispose() {
    // Discovery is cancelled only when the adapter exists, is scanning and the scan permission
    // check passes; otherwise only the receiver is removed.
    if (
      bluetoothAdapter != null &&
        bluetoothAdapter.isDiscovering &&
        hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)
    ) {
      bluetoothAdapter.cancelDiscovery()
    }
    // Runs unconditionally, so the receiver must already be registered on this context.
    context.unregisterReceiver(receiver)
  }
}
