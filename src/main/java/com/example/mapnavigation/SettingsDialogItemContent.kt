/*
 * Renders one lazy-list item of a settings dialog with a discovery button, a connect/disconnect
 * button, a progress spinner and a status line. The discovery button hands the launchers and the
 * shared discovery state to settingsDialogStartDiscovery. The connect button reads selectedDevice
 * and passes it, with the callbacks, to ntripClient. Connection state is not stored here but
 * re-derived from the bluetoothStatus text on each composition, so labels and colour change only
 * when a new status string is supplied.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * The three MutableState fields belong to the caller and are only read or passed on here; reading
 * their values inside the composable makes it recompose when they change.
 */
internal class SettingsDialogItemContent(
    private val bluetoothStatus: String,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ntripClient: NtripClient,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val isDiscovering: MutableState<Boolean>,
    private val discoveredDevices: MutableState<List<BluetoothDevice>>,
    private val selectedDevice: MutableState<BluetoothDevice?>
) {
    /**
     * Declared as an invoke operator extension on LazyItemScope, so code inside a LazyColumn item
     * block can call an instance like a function.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while isDiscovering is true, so discovery cannot be started again until
                // that flag is cleared.
                Button(
                    onClick = {
                        settingsDialogStartDiscovery(
                            bluetoothAdapter = bluetoothAdapter,
                            enableBluetoothLauncher = enableBluetoothLauncher,
                            permissionLauncher = permissionLauncher,
                            context = context,
                            isDiscovering = isDiscovering,
                            discoveredDevices = discoveredDevices
                        )
                    },
                    enabled = !isDiscovering.value
                ) {
                    SettingsDialogItemButtonLabel(isDiscovering)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The status text is the only source of connection state: any status containing
                // the Korean word for connected turns this button into a disconnect button.
                val isConnected = bluetoothStatus.contains("연결됨")
                Button(
                    onClick = {
                        if (isConnected) {
                            ntripClient.disconnectBluetooth()
                        } else {
                            // When not connected, a connection is attempted only if a device is
                            // chosen and isMyGpsDevice accepts its name; otherwise a short toast
                            // is shown and nothing else happens.
                            if (selectedDevice.value != null) {
                                if (selectedDevice.value?.let { isMyGpsDevice(it.name) } == true) {
                                    // The non-null assertion relies on the null check made earlier
                                    // in the same click handler.
                                    ntripClient.connectBluetooth(context, selectedDevice.value!!, ntripConnectionCallbacks)
                                } else {
                                    Toast.makeText(context, "MYGPS 제품이 아닙니다", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "장치를 먼저 선택해주세요.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    enabled = selectedDevice.value != null
                ) {
                    SettingsDialogItemConnectLabel(isConnected)
                }
                // The spacer and spinner are added only while discovery runs, so the row grows and
                // shrinks as isDiscovering toggles.
                if (isDiscovering.value) {
                    Spacer(modifier = Modifier.width(8.dp))
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
            Text(
                text = bluetoothStatus,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                color = if (isConnected(bluetoothStatus)) Color(0xFF00C853) else Color.Gray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * A case-sensitive substring test, so status text containing the word anywhere counts as
     * connected.
     */
    private fun isConnected(status: String): Boolean = status.contains("연결됨")
}
