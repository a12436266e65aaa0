/*
 * Turns an NTRIP exception into a prefixed error message for onError.
 */
package com.example.ntripclient

/**
 * A null exception message appears as the text "null" in the error string.
 */
fun reportNtripError(onError: (String) -> Unit, e: Exception) {
    onError("Ntrip 오류: ${e.message}")
}
