/*
 * Forwards the exception message with a Bluetooth error prefix; a null message appears as "null".
 */
package com.example.ntripclient

fun reportBluetoothError(onError: (String) -> Unit, e: Exception) {
    onError("블루투스 오류: ${e.message}")
}
