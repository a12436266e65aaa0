package com.example.mapnavigation

import android.location.Location

/**
 * A named point of interest. iconIndex is the POI type, written to GPX as <sym>; 1 is the standard
 * symbol, as parseGpx assumes when a file gives none.
 */
data class PoiPoint(val location: Location, val name: String, val iconIndex: Int = 1)
