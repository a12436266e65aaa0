/*
 * Holds lat and lon, an optional name, and ele, which defaults to 0.0.
 */
package com.example.mapnavigation

data class Waypoint(
    val lat: Double,
    val lon: Double,
    val name: String? = null,
    val ele: Double = 0.0
)
