/*
 * Passes leftover RTCM bytes and their valid length to the callback.
 */
package com.example.ntripclient

fun deliverExtraRtcm(
    onRtcmDataReceived: (ByteArray, Int) -> Unit,
    extraRtcmData: ByteArray,
    extraRtcmDataSize: Int
) {
    onRtcmDataReceived(extraRtcmData, extraRtcmDataSize)
}
