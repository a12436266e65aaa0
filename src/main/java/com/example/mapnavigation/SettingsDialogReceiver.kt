/*
 * Turns Bluetooth system broadcasts into updates of shared Compose state for a settings dialog.
 * Found devices go to addDiscoveredDevice, the end of discovery clears isDiscovering, and a
 * completed bond triggers refreshPairedDevices. Every state object is supplied by the caller, so
 * writes made here are visible to whatever reads that state.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class SettingsDialogReceiver(
    private val discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    private val discoveredDevices: MutableState<List<BluetoothDevice>>,
    private val sharedPrefs: SharedPreferences,
    private val isDiscovering: MutableState<Boolean>,
    private val activityContext: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val bluetoothAdapter: BluetoothAdapter,
    private val pairedDevices: MutableState<List<BluetoothDevice>>,
    private val selectedDevice: MutableState<BluetoothDevice?>
) : BroadcastReceiver() {

    /**
     * Each action the receiver is registered for is handled independently, and any action not
     * listed is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // The typed getParcelableExtra overload exists only from API 33, so older releases
                // fall back to the deprecated untyped call.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                }
                // A broadcast without a device extra yields null and is skipped.
                device?.let {
                    addDiscoveredDevice(discoveredDeviceNameCache, discoveredDevices, sharedPrefs, it)
                }
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                isDiscovering.value = false
                Toast.makeText(context, "검색 완료", Toast.LENGTH_SHORT).show()
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // The Int.MIN_VALUE default makes a missing extra never equal BOND_BONDED.
                val state = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    Int.MIN_VALUE
                )
                // Only the bonded state reacts, so bonding or unbonding transitions leave the
                // paired list unchanged.
                if (state == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "페어링 성공", Toast.LENGTH_SHORT).show()
                    // This call uses the activity context captured at construction, not the
                    // context passed with the broadcast.
                    refreshPairedDevices(
                        activityContext, permissionLauncher, bluetoothAdapter, sharedPrefs,
                        pairedDevices, selectedDevice
                    )
                }
            }
        }
    }
}
