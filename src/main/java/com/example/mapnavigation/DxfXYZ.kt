package com.example.mapnavigation

/** A projected DXF coordinate: easting, northing and elevation. */
data class DxfXYZ(val x: Double, val y: Double, val z: Double)
