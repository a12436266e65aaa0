/*
 * Ends only the NTRIP caster link, as a suspend extension on NtripClient. The UI is told first, on
 * the main thread. The socket is then closed back on the caller's dispatcher, and afterwards the
 * socket and output stream fields are cleared.
 */
package com.example.ntripclient

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports the disconnect on the main thread, then closes and clears the NTRIP socket.
suspend fun NtripClient.disconnectNtripOnly(
    onStatusUpdate: (String) -> Unit
) {
    withContext(Dispatchers.Main) {
        notifyNtripDisconnected(onStatusUpdate)
    }
    
    // If close() throws, the two fields below keep their old values.
    try {
        ntripSocket?.close()
        ntripSocket = null
        ntripOutputStream = null
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
