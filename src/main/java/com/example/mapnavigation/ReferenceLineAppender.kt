/*
 * Adds newly loaded reference polylines and polygons after the existing ones, replacing each state
 * value with a new concatenated list.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

fun appendReferenceGeometry(
    newLines: List<StyledPolyline>,
    newPolygons: List<StyledPolygon>,
    referenceLines: MutableState<List<StyledPolyline>>,
    referencePolygons: MutableState<List<StyledPolygon>>
) {
    referenceLines.value = referenceLines.value + newLines
    referencePolygons.value = referencePolygons.value + newPolygons
}
