package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** A reference line (from GeoJSON) with its stroke colour and width. */
data class StyledPolyline(val points: List<LatLong>, val color: Int, val strokeWidth: Float)
