/*
 * Hands a read buffer and its filled byte count to the callback.
 */
package com.example.ntripclient

fun deliverRtcmData(
    onRtcmDataReceived: (ByteArray, Int) -> Unit,
    rtcmData: ByteArray,
    bytesRead: Int
) {
    onRtcmDataReceived(rtcmData, bytesRead)
}
