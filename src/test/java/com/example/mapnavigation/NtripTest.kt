/*
 * Runs the NTRIP and Bluetooth paths against a real str2str process on loopback and Robolectric's
 * shadow Bluetooth. Bytes written into Caster.input reach the NTRIP clients, and their GGA comes
 * back on that socket. The main test runs in a set order: a refused login, a Bluetooth connect,
 * two NTRIP connects, RTCM forwarded to the device socket, GGA from the device moving the position
 * and reaching the caster, and finally the status dialog. waitFor and openSettings are top-level
 * extensions on the compose rule.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** rtklib's str2str as the NTRIP caster on 127.0.0.1: what the test writes into [input] goes to its clients, their GGA comes back out of it. */
class Caster : Closeable {
    /**
     * freePort binds port 0 and closes the socket at once, giving a port the process can bind
     * next.
     */
    val port = freePort()
    private val inPort = freePort()
    private val process = ProcessBuilder("str2str", "-in", "tcpsvr://:$inPort", "-out", "ntripc://user:pass@:$port/MOUNT", "-b", "1")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * str2str starts asynchronously, so the connection is retried up to 50 times, 100 ms apart. If
     * it never succeeds, socket!! throws.
     */
    val input: Socket = run {
        var socket: Socket? = null
        for (i in 1..50) {
            socket = try { Socket("127.0.0.1", inPort) } catch (e: java.io.IOException) { Thread.sleep(100); null }
            if (socket != null) break
        }
        socket!!
    }

    /**
     * The socket is closed before the process; the process is killed forcibly if it has not exited
     * within 10 s.
     */
    override fun close() {
        input.close()
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }
}

/**
 * Each poll idles the main looper so that status updates and toasts run; the limit is 10 s.
 */
fun AndroidComposeTestRule<*, *>.waitFor(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun AndroidComposeTestRule<*, *>.openSettings() {
    if (onAllNodesWithText("Show Menu").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Show Menu").performClick()
    onNodeWithContentDescription("설정").performClick()
}

@RunWith(AndroidJUnit4::class)
class NtripTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(GrantPermissions()).around(compose)

    /**
     * The shadow device's type decides between classic and BLE-only handling.
     */
    private fun receiver(address: String, type: Int): BluetoothDevice =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also {
            shadowOf(it).setName("GNSS 수신기")
            shadowOf(it).setType(type)
        }

    @Test
    fun rtcmReachesTheReceiverAndItsGgaMovesThePositionAndReachesTheCaster() {
        val a = compose.activity
        Caster().use { caster ->
            a.ntripClient.connect("127.0.0.1", caster.port, "user", "wrong", "MOUNT", a.ntripConnectionCallbacks)
            compose.waitFor { a.ntripStatus.value == "Ntrip: 연결 해제됨" }
            assertEquals("Ntrip 오류: Ntrip 서버 응답 오류:\nHTTP/1.0 401 Unauthorized\r\n", ShadowToast.getTextOfLatestToast())

            val device = receiver("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC)
            a.ntripClient.connectBluetooth(a, device, a.ntripConnectionCallbacks)
            // A second connect replaces the first; the first loop's end must not close the new socket.
            var connects = 0
            // A copy of the callbacks that counts "연결됨" updates and still forwards each one to the
            // app's handler.
            val callbacks = a.ntripConnectionCallbacks.run { copy(onStatusUpdate = { if (it == "Ntrip: 연결됨") connects++; onStatusUpdate(it) }) }
            for (i in 1..2) {
                a.ntripClient.connect("127.0.0.1", caster.port, "user", "pass", "MOUNT", callbacks)
                compose.waitFor { connects == i }
            }
            compose.waitFor { a.isBluetoothConnected.value && a.ntripStatus.value == "Ntrip: 연결됨" }
            assertEquals("블루투스 연결됨", a.bluetoothStatus.value)

            // Robolectric hands every SPP connection the same socket.
            val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            for (rtcm in listOf(byteArrayOf(0xD3.toByte(), 0, 3, 1, 2, 3), byteArrayOf(0xD3.toByte(), 0, 3, 4, 5, 6))) {
                caster.input.getOutputStream().write(rtcm)
                // Waits until the whole frame is buffered and the NTRIP link is still up.
                compose.waitFor { socket.outputStreamSink.available() >= rtcm.size && a.isNtripConnected.value }
                // Each six-byte frame must arrive unchanged and in order.
                assertArrayEquals(rtcm, ByteArray(rtcm.size).also { socket.outputStreamSink.read(it) })
            }

            // With 4326 the position is shown in degrees.
            compose.runOnUiThread { a.epsgCode.value = "4326" }
            // 3733.9900 N is 37° plus 33.99/60, which is 37.5665°. 12658.6800 E is 126° plus
            // 58.68/60, which is 126.978°. Fix quality 4, HDOP 0.8 and altitude 52.40 feed the
            // labels checked below.
            val gga = "\$GNGGA,012345.00,3733.9900,N,12658.6800,E,4,12,0.8,52.40,M,18.0,M,1.0,0000*5A"
            socket.inputStreamFeeder.write("$gga\r\n".toByteArray())
            compose.waitFor { a.currentLocation.value != null }
            compose.onNodeWithText("Lat: 37.5665000,\nLon: 126.9780000").assertExists()
            compose.onNodeWithText("오차: 0.800m, 고도: 52.40m").assertExists()
            // Without a timeout, readLine could block forever if nothing arrives.
            caster.input.soTimeout = 10_000
            // The receiver's GGA line reaches the caster unchanged.
            assertEquals(gga, caster.input.getInputStream().bufferedReader().readLine())

            // A tap on the top bar shows the last GGA and RTCM; from there the Bluetooth dialog opens.
            compose.onNodeWithText("RTK고정(FIX)").performClick()
            compose.onNodeWithText(gga).assertExists()
            // Only the latest RTCM frame is shown, in hex with its size.
            compose.onNodeWithText("RTCM 6 bytes: D3 00 03 04 05 06").assertExists()
            compose.onNodeWithText("블루투스 설정").performClick()
            compose.onNodeWithText("Bluetooth 설정").assertExists()
        }
    }

    @Test
    fun bleOnlyAndNonMygpsReceiversAreRefused() {
        val a = compose.activity
        // A BLE-only device is refused with a toast before any connection is made.
        a.ntripClient.connectBluetooth(a, receiver("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE), a.ntripConnectionCallbacks)
        compose.waitFor { ShadowToast.getTextOfLatestToast()?.contains("BLE 전용 장치는 지원하지 않습니다") == true }
        assertFalse(a.isBluetoothConnected.value)

        // The settings picker lists bonded devices, so this receiver is offered there.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
            setOf(receiver("00:11:22:33:44:77", BluetoothDevice.DEVICE_TYPE_CLASSIC))
        )
        compose.openSettings()
        compose.onNodeWithText("수신기 선택").performClick()
        compose.onNodeWithText("GNSS 수신기 (00:11:22:33:44:77)").performClick()
        compose.onNodeWithText("연결").performClick()
        // This classic receiver is refused with this message, and the status stays disconnected.
        assertEquals("MYGPS 제품이 아닙니다", ShadowToast.getTextOfLatestToast())
        assertEquals("블루투스: 연결 안 됨", a.bluetoothStatus.value)
    }
}
