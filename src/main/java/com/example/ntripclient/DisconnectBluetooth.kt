/*
 * Reports the disconnection on the main thread first, then closes and clears the client's
 * Bluetooth socket and output stream.
 */
package com.example.ntripclient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

suspend fun disconnectBluetooth(
    client: NtripClient,
    onStatusUpdate: (String) -> Unit,
    onDisconnected: () -> Unit
) {
    withContext(Dispatchers.Main) {
        notifyDisconnected(onStatusUpdate, onDisconnected)
    }

    // If close throws, the socket and stream fields keep their old values.
    try {
        client.bluetoothSocket?.close()
        client.bluetoothSocket = null
        client.bluetoothOutputStream = null
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
