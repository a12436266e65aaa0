/*
 * Draws one lazy-list item holding the NTRIP controls: a connect/disconnect button, a second
 * button that is always disabled, and a coloured status line. Every input comes in through the
 * constructor. The status string is a fixed value, so a changed status shows only after the caller
 * builds the item again with the new text. The MutableState fields belong to the caller, so clicks
 * write straight into that shared state. A connect click checks the port and the selected device,
 * saves the device address in SharedPreferences, and then passes the server settings and callbacks
 * to NtripClient.connect.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

internal class NtripStatusItem(
    private val ntripStatus: String,
    private val ntripClient: NtripClient,
    private val context: Context,
    private val sharedPrefs: SharedPreferences,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val ntripPortState: MutableState<String>,
    private val selectedDeviceState: MutableState<BluetoothDevice?>,
    private val ntripServerState: MutableState<String>,
    private val ntripUserState: MutableState<String>,
    private val ntripPasswordState: MutableState<String>,
    private val ntripMountpointState: MutableState<String>,
    private val disconnectClickCountState: MutableState<Int>,
    private val showAdminPhoneDialogState: MutableState<Boolean>
) {
    /**
     * Extends LazyItemScope, so it can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                // Computed during composition and captured by the click lambda, so a click acts on
                // the status from the last recomposition. Any status containing "RTK" counts as
                // connected here. The green colour below needs "RTK고정" or "연결됨", so other RTK
                // statuses show the disconnect label with gray text.
                val isNtripConnected = ntripStatus.contains("연결됨") || ntripStatus.contains("RTK")
                // Gates the button in both modes, so disconnecting also needs a selected device.
                val isDeviceSelected = selectedDeviceState.value != null
                Button(
                    enabled = isDeviceSelected,
                    onClick = {
                        if (isNtripConnected) {
                            ntripClient.disconnectNtrip()
                        } else {
                            // Text such as "2101" parses to 2101, while non-numeric text such as
                            // "abc" gives null and ends in the invalid-port toast.
                            val port = ntripPortState.value.toIntOrNull()
                            if (port != null) {
                                // Checked again at click time because the state may have changed
                                // since composition; the !! calls below depend on this check.
                                if (selectedDeviceState.value != null) {
                                    if (isMyGpsDevice(selectedDeviceState.value!!.name)) {
                                        // The address is written before connect is called, so it
                                        // stays saved even if the connection attempt fails.
                                        sharedPrefs.edit {putString("last_bt_device_address", selectedDeviceState.value!!.address)}
                                        // Passes the server, user, password and mountpoint values
                                        // as read at click time, together with the parsed port.
                                        ntripClient.connect(
                                            ntripServerState.value,
                                            port,
                                            ntripUserState.value,
                                            ntripPasswordState.value,
                                            ntripMountpointState.value,
                                            ntripConnectionCallbacks
                                        )
                                    } else {
                                        Toast.makeText(context, "MYGPS 제품이 아닙니다", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Toast.makeText(
                                        context, "블루투스 장치를 먼저 선택해주세요.", Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            } else {
                                Toast.makeText(
                                    context, "유효한 포트 번호를 입력하세요.", Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }) {
                    Text(if (isNtripConnected) "NTRIP 해제" else "NTRIP 연결")
                }

                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    enabled = false, // 연결 해제 버튼 비활성화
                    onClick = {
                        ntripClient.disconnect()
                        disconnectClickCountState.value++
                        if (disconnectClickCountState.value == 5) {
                            showAdminPhoneDialogState.value = true
                            disconnectClickCountState.value = 0
                        }
                    }) {
                    Text("연결 해제")
                }
            }
            // The text is green only when the status contains "RTK고정" or "연결됨"; any other status
            // is drawn in gray.
            Text(
                text = ntripStatus, modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                color = if (ntripStatus.contains("RTK고정") || ntripStatus.contains("연결됨")) Color(
                    0xFF00C853
                ) else Color.Gray,
                fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
