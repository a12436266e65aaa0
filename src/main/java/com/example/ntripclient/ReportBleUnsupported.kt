/*
 * Sends an error telling the user LE-only devices are unsupported.
 */
package com.example.ntripclient

fun reportBleUnsupported(callbacks: ConnectionCallbacks) {
    callbacks.onError("블루투스 오류: BLE 전용 장치는 지원하지 않습니다. SPP(클래식) 장비를 선택하세요.")
}
