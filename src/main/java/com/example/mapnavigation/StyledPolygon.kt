package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** A reference polygon (from GeoJSON) with its outline and fill colours and outline width. */
data class StyledPolygon(val points: List<LatLong>, val strokeColor: Int, val fillColor: Int, val strokeWidth: Float)
