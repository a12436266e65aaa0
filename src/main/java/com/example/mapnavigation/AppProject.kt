/*
 * Holds one saved project as an immutable value: coordinate code, offsets, calibration, recording
 * interval, tracks, points, polygons, URIs, NTRIP settings and map type, all defaulted.
 */
package com.example.mapnavigation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class AppProject(
    val name: String = "Project",
    val date: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
    val epsgCode: String = "5186", val mapOffsetX: Float = 0f, val mapOffsetY: Float = 0f, val altitudeOffset: Float = 0f,
    val isCalibrationEnabled: Boolean = false, val calOffsetX: Float = 0f, val calOffsetY: Float = 0f,
    val recordingInterval: Float = 5f,
    val tracks: List<SerializableLocation> = emptyList(), val pois: List<SerializablePoiPoint> = emptyList(),
    val polygons: List<List<SerializableLocation>> = emptyList(), val mapUri: String? = null, val themeUri: String? = null,
    // NTRIP 설정 정보 저장
    val ntripServer: String? = null,
    val ntripPort: String? = null,
    val ntripUser: String? = null,
    val ntripPassword: String? = null,
    val ntripMountpoint: String? = null,
    val mapType: MapType = MapType.OFFLINE
)
