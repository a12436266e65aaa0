/*
 * Pairs a DxfXYZ position with a text name; equality compares both fields.
 */
package com.example.mapnavigation

data class DxfLabeledPoint(val pos: DxfXYZ, val name: String)
