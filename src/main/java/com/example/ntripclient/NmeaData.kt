package com.example.ntripclient

/** The fields of one GGA sentence; null where the sentence leaves them empty. */
data class NmeaData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    val fixQuality: Int? = null,
    val satellitesUsed: Int? = null,
    val hdop: Double? = null
)
