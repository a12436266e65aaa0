package com.example.ntripclient

/**
 * What NtripClient reports to the UI. The loops destructure it by position, so the order of the
 * components is part of the contract.
 */
data class ConnectionCallbacks(
    val onConnected: () -> Unit,
    val onDisconnected: () -> Unit,
    val onError: (String) -> Unit,
    val onStatusUpdate: (String) -> Unit,
    val onNmeaReceived: (NmeaData) -> Unit,
    val onNmeaLineReceived: (String) -> Unit,
    val onRtcmDataReceived: (ByteArray, Int) -> Unit
)
