/*
 * Bridges an NTRIP caster and a Bluetooth device that sends NMEA lines. One IO coroutine reads
 * RTCM bytes from the caster socket and writes them to the Bluetooth stream. Another reads NMEA
 * lines from the device, passes them to the callbacks on the main thread and writes them back to
 * the caster. The two loops share state only through ntripOutputStream and bluetoothOutputStream,
 * which are null while their link is down. Each connect call first tears down the previous link of
 * the same kind and waits for its coroutine to end, and the companion holds helpers for listing
 * mount points and parsing GGA sentences.
 */
package com.example.ntripclient

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NtripClient {
    /**
     * Set when the caster socket opens; closing it from disconnectNtrip is what unblocks the
     * caster loop's pending read.
     */
    internal var ntripSocket: Socket? = null
    /**
     * Assigned only after the caster answers 200 OK, so the Bluetooth loop forwards NMEA only over
     * an accepted connection.
     */
    internal var ntripOutputStream: OutputStream? = null
    private var ntripJob: Job? = null

    internal var bluetoothSocket: BluetoothSocket? = null
    /**
     * The caster loop writes RTCM here; it stays null until the RFCOMM connect succeeds.
     */
    internal var bluetoothOutputStream: OutputStream? = null
    private var bluetoothJob: Job? = null

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when opening the Bluetooth
     * socket.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    companion object {
        // Runs on its own IO scope, which the caller cannot cancel, and reports through onResult
        // exactly once.
        fun fetchMountPoints(serverIp: String, port: Int, id: String, pass: String, onResult: (List<String>, String?) -> Unit) {
            CoroutineScope(Dispatchers.IO).launch {
                var list = listOf<String>()
                var errorMsg: String? = null
                var socket: Socket? = null
                try {
                    socket = Socket(serverIp, port)
                    val writer = PrintWriter(socket.getOutputStream(), true)
                    val reader = socket.getInputStream().bufferedReader()

                    // NO_WRAP keeps the Base64 text on one line so no line break ends up inside
                    // the header.
                    val auth = Base64.encodeToString("$id:$pass".toByteArray(), Base64.NO_WRAP)
                    val request = "GET / HTTP/1.0\r\n" +
                        "User-Agent: NTRIP AndroidNTRIPClient/1.0\r\n" +
                        "Host: $serverIp\r\n" +
                        "Authorization: Basic $auth\r\n\r\n"

                    // PrintWriter's autoflush reacts only to println, printf and format, so print
                    // needs the explicit flush.
                    writer.print(request)
                    writer.flush()

                    val tempList = mutableListOf<String>()
                    var line: String? = null
                    // Reads until the server closes the connection and readLine returns null.
                    while (reader.readLine().also { line = it } != null) {
                        // A line such as "STR;MNT1;..." yields "MNT1"; lines without a second
                        // field are skipped.
                        if (line!!.startsWith("STR;")) {
                            val parts = line!!.split(";")
                            if (parts.size > 1) {
                                tempList.add(parts[1])
                            }
                        }
                    }
                    // distinct drops repeated names and keeps the first occurrence order.
                    list = tempList.distinct()
                } catch (e: Exception) {
                    errorMsg = e.localizedMessage
                } finally {
                    try { socket?.close() } catch (e: Exception) { e.printStackTrace() }
                    // Called on the main thread even after a failure, with an empty list and the
                    // exception message.
                    withContext(Dispatchers.Main) {
                        onResult(list, errorMsg)
                    }
                }
            }
        }

        // Null and any value outside 0 to 8 map to "N/A".
        fun getFixQualityDescription(quality: Int?): String {
            return when (quality) {
                0 -> "Invalid"
                1 -> "단독상태"
                2 -> "DGPS"
                3 -> "PPS fix"
                4 -> "고정(FIX)"
                5 -> "유동(부동)"
                6 -> "Estimated (dead reckoning)"
                7 -> "Manual input mode"
                8 -> "Simulation mode"
                else -> "N/A"
            }
        }

        fun parseGga(ggaSentence: String): NmeaData {
            val parts = ggaSentence.split(",")
            // A sentence with fewer than ten fields throws on indexing and yields an all-null
            // NmeaData, while empty fields just become null.
            return try {
                val latitudeDdmm = parts[2].toDoubleOrNull()
                val latitudeNSIndicator = parts[3]
                val longitudeDddmm = parts[4].toDoubleOrNull()
                val longitudeEWIndicator = parts[5]
                val fixQuality = parts[6].toIntOrNull()
                val satellitesUsed = parts[7].toIntOrNull()
                val hdop = parts[8].toDoubleOrNull()
                val altitude = parts[9].toDoubleOrNull()

                // Convert ddmm.mmmm to decimal degrees
                var latitude: Double? = null
                if (latitudeDdmm != null) {
                    // Example: 3723.2475 gives deg 37 and min 23.2475, so latitude is 37 +
                    // 23.2475/60 = 37.387458.
                    val deg = (latitudeDdmm / 100).toInt()
                    val min = latitudeDdmm - (deg * 100)
                    latitude = deg + (min / 60)
                    // Only "S" flips the sign; any other indicator, including an empty one, leaves
                    // the value positive.
                    if (latitudeNSIndicator == "S") {
                        latitude = -latitude
                    }
                }

                var longitude: Double? = null
                if (longitudeDddmm != null) {
                    // Example: 12658.3416 with "W" gives 126 + 58.3416/60 = 126.97236, negated to
                    // -126.97236.
                    val deg = (longitudeDddmm / 100).toInt()
                    val min = longitudeDddmm - (deg * 100)
                    longitude = deg + (min / 60)
                    if (longitudeEWIndicator == "W") {
                        longitude = -longitude
                    }
                }

                NmeaData(latitude, longitude, altitude, fixQuality, satellitesUsed, hdop)
            } catch (e: Exception) {
                NmeaData()
            }
        }
    }

    fun connect(
        serverIp: String,
        port: Int,
        id: String,
        password: String,
        mountPoint: String,
        callbacks: ConnectionCallbacks
    ) {
        // Closing the old socket ends its blocked read; the new connection starts once the old
        // loop has finished, so the old loop's cleanup cannot close the new socket.
        val oldJob = ntripJob
        // Runs on the caller's thread, so the old socket is already closed when the new job
        // starts.
        disconnectNtrip()
        ntripJob = CoroutineScope(Dispatchers.IO).launch {
            // NonCancellable keeps the wait going even if this new job is cancelled while the old
            // one winds down.
            withContext(NonCancellable) { oldJob?.join() }
            connectToNtripOnly(serverIp, port, id, password, mountPoint, callbacks)
        }
    }

    @SuppressLint("MissingPermission")
    fun connectBluetooth(
        context: Context,
        device: BluetoothDevice,
        callbacks: ConnectionCallbacks
    ) {
        // As in connect(): the old socket is closed and its loop ends before the new one starts.
        val oldJob = bluetoothJob
        disconnectBluetooth()
        bluetoothJob = CoroutineScope(Dispatchers.IO).launch {
            withContext(NonCancellable) { oldJob?.join() }
            connectBluetooth(device, this@NtripClient, callbacks)
        }
    }

    fun disconnect() {
        disconnectNtrip()
        disconnectBluetooth()
    }

    fun disconnectNtrip() {
        // Cancelling alone does not interrupt a blocking socket read; closing the socket below
        // makes that read fail so the loop exits.
        ntripJob?.cancel()
        ntripJob = null
        try {
            // If close throws, the socket and stream fields keep their old values.
            ntripSocket?.close()
            ntripSocket = null
            ntripOutputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun disconnectBluetooth() {
        bluetoothJob?.cancel()
        bluetoothJob = null
        try {
            bluetoothSocket?.close()
            bluetoothSocket = null
            bluetoothOutputStream = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingPermission")
    internal suspend fun connectToBluetoothOnly(device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        // Positional destructuring, so the meaning depends on the component order of
        // ConnectionCallbacks.
        val (onConnected, onDisconnected, onError, onStatusUpdate, onNmeaReceived, onNmeaLineReceived) = callbacks
        try {
            withContext(Dispatchers.Main) {
                notifyConnecting(onStatusUpdate)
            }

            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            if (btAdapter != null) {
                try {
                    // Discovery is stopped before connecting, and a SecurityException from this
                    // step is only logged so the connect still goes ahead.
                    if (btAdapter.isDiscovering) {
                        btAdapter.cancelDiscovery()
                    }
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }

            bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Blocks until the link is up; a failure jumps to the catch and is reported through
            // onError.
            bluetoothSocket!!.connect()

            val btInputStream = bluetoothSocket!!.inputStream
            bluetoothOutputStream = bluetoothSocket!!.outputStream

            withContext(Dispatchers.Main) {
                notifyConnected(onStatusUpdate, onConnected)
            }

            val btReader = btInputStream.bufferedReader()

            // Ends on cancellation, on end of stream, or on a read error, which is mapped to null.
            while (coroutineContext.isActive) {
                val line = try { btReader.readLine() } catch (e: Exception) { null }
                if (line == null) {
                    break
                }

                // The next read waits until the main thread has handled this line, so slow
                // callbacks slow the reading.
                withContext(Dispatchers.Main) {
                    dispatchNmeaLine(onNmeaLineReceived, line, onNmeaReceived)
                }

                // Forward each NMEA sentence to the NTRIP caster
                val ntripOut = ntripOutputStream
                if (ntripOut != null) {
                    try {
                        // readLine strips the terminator, so "$GPGGA,...*47" is sent as
                        // "$GPGGA,...*47\r\n".
                        ntripOut.write(addCrLf(line))
                        ntripOut.flush()
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is the normal shutdown path and is not reported as an error.
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    reportBluetoothError(onError, e)
                }
            }
        } finally {
            // NonCancellable lets the suspending cleanup run even though the coroutine is already
            // cancelled.
            withContext(NonCancellable) {
                disconnectBluetooth(this@NtripClient, onStatusUpdate, onDisconnected)
            }
        }
    }

    private suspend fun connectToNtripOnly(
        serverIp: String,
        port: Int,
        id: String,
        password: String,
        mountPoint: String,
        callbacks: ConnectionCallbacks
    ) {
        // Takes the second, third, fourth and seventh components of the callbacks.
        val (_, onDisconnected, onError, onStatusUpdate, _, _, onRtcmDataReceived) = callbacks
        try {
            withContext(Dispatchers.Main) {
                onStatusUpdate("Ntrip: 접속 중...")
            }

            ntripSocket = Socket(serverIp, port)
            val socketOutputStream = ntripSocket!!.getOutputStream()
            val inputStream = ntripSocket!!.getInputStream()

            val authString = "$id:$password"
            val encodedAuth = Base64.encodeToString(authString.toByteArray(), Base64.NO_WRAP)

            val request = "GET /$mountPoint HTTP/1.1\r\n" +
                    "Host: $serverIp:$port\r\n" +
                    "Ntrip-Version: Ntrip/2.0\r\n" +
                    "User-Agent: NTRIP Client/1.0\r\n" +
                    "Connection: close\r\n" +
                    "Authorization: Basic $encodedAuth\r\n" +
                    "\r\n"

            socketOutputStream.write(request.toByteArray())
            socketOutputStream.flush()

            val buffer = ByteArray(1024)
            // A single read of up to 1024 bytes is expected to hold the status line, and possibly
            // the first RTCM bytes.
            val readBytes = inputStream.read(buffer)
            var response = ""
            if (readBytes > 0) {
                response = String(buffer, 0, readBytes)
            }

            // Both "ICY 200 OK" and "HTTP/1.1 200 OK" match; any other reply becomes an
            // IOException carrying the response text.
            if (response.contains("200 OK") || response.contains("ICY 200 OK")) {
                withContext(Dispatchers.Main) {
                    onStatusUpdate("Ntrip: 연결됨")
                }
                ntripOutputStream = socketOutputStream

                // RTCM bytes may already follow the header in the first read
                val headerEndIndex = response.indexOf("\r\n\r\n")
                if (headerEndIndex != -1) {
                    // Example: for "ICY 200 OK\r\n\r\n" headerEndIndex is 10 and headerLength is
                    // 14, so a 100-byte read leaves 86 RTCM bytes from offset 14.
                    val headerLength = headerEndIndex + 4
                    val rtcmLength = readBytes - headerLength
                    if (rtcmLength > 0) {
                        val rtcmData = buffer.copyOfRange(headerLength, readBytes)
                        sendRtcmToBluetooth(rtcmData)
                        withContext(Dispatchers.Main) {
                            deliverExtraRtcm(onRtcmDataReceived, rtcmData, rtcmLength)
                        }
                    }
                }

                val ntripBuffer = ByteArray(4096)
                while (coroutineContext.isActive) {
                    // read returns -1 at end of stream, and errors such as a socket closed by
                    // disconnectNtrip are mapped to -1.
                    val bytes = try { inputStream.read(ntripBuffer) } catch (e: Exception) { -1 }
                    if (bytes <= 0) {
                        break
                    }
                    // ntripBuffer is overwritten by the next read, so each consumer gets its own
                    // copy that later reads cannot change.
                    val dataToBluetooth = ntripBuffer.copyOf(bytes)
                    sendRtcmToBluetooth(dataToBluetooth)

                    val dataToUi = ntripBuffer.copyOf(bytes)
                    withContext(Dispatchers.Main) {
                        deliverRtcmData(onRtcmDataReceived, dataToUi, bytes)
                    }
                }
            } else {
                // Caught below like any other failure, so it reaches onError and then the cleanup.
                throw IOException("Ntrip 서버 응답 오류:\n$response")
            }
        } catch (e: Exception) {
            if (e !is CancellationException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    reportNtripError(onError, e)
                }
            }
        } finally {
            withContext(NonCancellable) {
                disconnectNtripOnly(onStatusUpdate)
            }
        }
    }

    /**
     * Silently drops data when no Bluetooth link exists or the write fails, so the caster loop
     * keeps running.
     */
    private fun sendRtcmToBluetooth(data: ByteArray) {
        val btOut = bluetoothOutputStream
        if (btOut != null) {
            try {
                btOut.write(data)
                btOut.flush()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Encodes the line with its CR LF as UTF-8, Kotlin's default charset for toByteArray.
     */
    private fun addCrLf(line: String): ByteArray {
        return (line + "\r\n").toByteArray()
    }
}
