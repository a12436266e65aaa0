/*
 * Enumerates four map choices: one offline, one Google satellite, two VWorld variants.
 */
package com.example.mapnavigation

enum class MapType {
    OFFLINE,
    GOOGLE_SATELLITE,
    VWORLD_STREET,
    VWORLD_SATELLITE
}
