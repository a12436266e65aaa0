package com.example.mapnavigation

/** One GPX <trk> with its name, if any, and its points in file order. */
data class Track(val name: String?, val points: List<Waypoint>)
