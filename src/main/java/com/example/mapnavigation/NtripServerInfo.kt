package com.example.mapnavigation

/** One entry of the NTRIP server list. */
data class NtripServerInfo(
    val name: String,
    val host: String,
    val port: String,
    val user: String,
    val password: String,
    val mountpoint: String
)
