/*
 * Connects a classic Bluetooth device through the client, but stops LE-only devices with an error
 * instead.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectBluetooth(
    device: BluetoothDevice,
    client: NtripClient,
    callbacks: ConnectionCallbacks
) {
    // Dual-mode and classic device types fall through to the connect call.
    if (device.type == BluetoothDevice.DEVICE_TYPE_LE)
        return withContext(Dispatchers.Main) {
            reportBleUnsupported(callbacks)
        }

    client.connectToBluetoothOnly(device, callbacks)
}
