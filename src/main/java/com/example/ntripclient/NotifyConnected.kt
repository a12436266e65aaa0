/*
 * Posts the connected status text, then fires the connected callback.
 */
package com.example.ntripclient

fun notifyConnected(
    onStatusUpdate: (String) -> Unit,
    onConnected: () -> Unit
) {
    onStatusUpdate("블루투스 연결됨")
    onConnected()
}
