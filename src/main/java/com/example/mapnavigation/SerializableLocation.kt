package com.example.mapnavigation

/**
 * The six Location fields that projects and app_prefs keep, in a form Gson can write and read.
 */
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)
