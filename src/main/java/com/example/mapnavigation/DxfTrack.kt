/*
 * Holds an ordered list of DxfXYZ points plus an isClosed flag.
 */
package com.example.mapnavigation

data class DxfTrack(val points: List<DxfXYZ>, val isClosed: Boolean)
