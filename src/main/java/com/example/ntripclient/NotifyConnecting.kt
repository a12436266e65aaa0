/*
 * Posts a status text saying a classic SPP connection is under way.
 */
package com.example.ntripclient

fun notifyConnecting(onStatusUpdate: (String) -> Unit) {
    onStatusUpdate("블루투스(SPP) 접속 중...")
}
