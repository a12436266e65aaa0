/*
 * Sends the fixed NTRIP disconnected status text to the given callback.
 */
package com.example.ntripclient

/**
 * Always sends the same disconnected text, whatever the connection state.
 */
fun notifyNtripDisconnected(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("Ntrip: 연결 해제됨")
}
