/*
 * Sends each NMEA line to the raw-line callback, then parses only GPGGA or GNGGA fix sentences
 * into NmeaData.
 */
package com.example.ntripclient

fun dispatchNmeaLine(
    onNmeaLineReceived: (String) -> Unit,
    nmeaLine: String,
    onNmeaReceived: (NmeaData) -> Unit
) {
    onNmeaLineReceived(nmeaLine)
    if (nmeaLine.startsWith("\$GPGGA") || nmeaLine.startsWith("\$GNGGA")) {
        val nmeaData = NtripClient.parseGga(nmeaLine)
        onNmeaReceived(nmeaData)
    }
}
