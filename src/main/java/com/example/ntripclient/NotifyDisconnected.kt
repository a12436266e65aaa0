/*
 * Posts the disconnected status text before firing the disconnect callback.
 */
package com.example.ntripclient

fun notifyDisconnected(
    onStatusUpdate: (String) -> Unit,
    onDisconnected: () -> Unit
) {
    onStatusUpdate("블루투스: 연결 해제됨")
    onDisconnected()
}
