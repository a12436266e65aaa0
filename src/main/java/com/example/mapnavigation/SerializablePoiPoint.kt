package com.example.mapnavigation

/** PoiPoint as stored in projects and app_prefs. */
data class SerializablePoiPoint(val name: String, val location: SerializableLocation, val iconIndex: Int)
