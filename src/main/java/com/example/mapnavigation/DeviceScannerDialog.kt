/*
 * Lists paired and newly found Bluetooth devices, lets the user pick one, and gives the scan and
 * connect controls the NTRIP client plus callbacks that also track the connection status locally.
 * Paired devices are loaded once when the content first appears. A broadcast receiver registered
 * for the content's lifetime receives found devices, the end of discovery and bond changes. A pick
 * is remembered in SharedPreferences and starts pairing for an unpaired device; without a
 * Bluetooth adapter, only a notice and the close button are shown.
 */
package com.example.mapnavigation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient

/**
 * The Bluetooth dialog's body: scan, list, pick and connect a GNSS receiver. The activity is the
 * result registry owner of its launchers, since this runs inside the AlertDialog's own window.
 */
@Composable
fun DeviceScannerDialog(
    activity: ComponentActivity,
    onDismiss: () -> Unit,
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    showBluetoothDialog: MutableState<Boolean>
) {
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides activity) {
        // getDefaultAdapter returns null on a device without Bluetooth; remember keeps the single
        // lookup across recompositions.
        val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }
        Column(modifier = Modifier.fillMaxWidth()) {
            if (bluetoothAdapter == null) {
                Text("블루투스를 지원하지 않는 기기입니다.")
            } else {
                DeviceScannerContent(bluetoothAdapter, sharedPrefs, context, ntripClient, ntripConnectionCallbacks)
            }
            // Clears the caller's flag first, so the dialog closes even if onDismiss does more.
            Button(
                onClick = {
                    showBluetoothDialog.value = false
                    onDismiss()
                },
                modifier = Modifier.align(Alignment.End)
            ) {
                Text("닫기")
            }
        }
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun DeviceScannerContent(
    bluetoothAdapter: BluetoothAdapter,
    sharedPrefs: SharedPreferences,
    context: Context,
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks
) {
    // The same state objects are passed to the receiver, refreshPairedDevices and the scan row, so
    // changes made there show up in this list.
    val pairedDevices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discoveredDevices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discoveredDeviceNameCache = remember { mutableStateMapOf<String, String>() }
    val isDiscovering = remember { mutableStateOf(false) }
    val selectedDevice = remember { mutableStateOf<BluetoothDevice?>(null) }
    // This dialog has no status parameter: the connect button follows this local copy, which
    // starts from the socket and then takes every status the client reports.
    var localStatus by remember {
        // remember has no key, so the starting value is read from the socket once per entry into
        // composition.
        mutableStateOf(if (ntripClient.bluetoothSocket != null) "블루투스 연결됨" else "블루투스 연결 안 됨")
    }
    // The copy forwards every status to the original callback first, then stores it locally; it is
    // rebuilt only when a different callbacks object is passed in.
    val callbacks = remember(ntripConnectionCallbacks) {
        ntripConnectionCallbacks.copy(onStatusUpdate = {
            ntripConnectionCallbacks.onStatusUpdate(it)
            localStatus = it
        })
    }

    // The enable-Bluetooth result is ignored here.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // The requested action is not repeated after a grant, so the user is told to try again; an
    // empty result map also counts as granted, since all() is true on an empty collection.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.values.all { it }) {
            Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
        }
    }

    // remember keeps one receiver instance, so the object registered below is the same one handed
    // to BluetoothScanDisposable.
    val receiver = remember {
        SettingsDialogReceiver(
            discoveredDeviceNameCache, discoveredDevices, sharedPrefs, isDiscovering,
            context, permissionLauncher, bluetoothAdapter, pairedDevices, selectedDevice
        )
    }

    // Keyed on Unit, the paired list is loaded once when the content appears, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshPairedDevices(context, permissionLauncher, bluetoothAdapter, sharedPrefs, pairedDevices, selectedDevice)
    }

    // DisposableEffect needs a result whose dispose runs when the content leaves composition;
    // BluetoothScanDisposable is that result and gets the adapter, context and receiver.
    DisposableEffect(Unit) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(receiver, filter)
        BluetoothScanDisposable(bluetoothAdapter, context, receiver)
    }

    // Paired devices first; a found device that is already paired is listed once.
    val devices = (pairedDevices.value + discoveredDevices.value).distinctBy { it.address }
    // Example: paired [A, B] and found [B, C] give the list A, B, C; distinctBy keeps the first
    // copy, so B is listed as paired.
    val pairedAddresses = pairedDevices.value.map { it.address }.toSet()

    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        // Scan and connect row; the connect button refuses anything but MYGPS-family receivers.
        item {
            // invoke() inside with calls the scan row object's own invoke, which composes the row.
            with(
                SettingsDialogItemContent(
                    localStatus, bluetoothAdapter, enableBluetoothLauncher, context, permissionLauncher,
                    ntripClient, callbacks, isDiscovering, discoveredDevices, selectedDevice
                )
            ) { invoke() }
        }
        item {
            Text(
                "장치 목록",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        // The empty-list hint appears until a refresh or a scan fills either list.
        if (devices.isEmpty()) {
            item { Text("장치가 없습니다. 장치 검색을 눌러주세요.", color = Color.Gray, fontSize = 12.sp) }
        }
        // Keying rows by address keeps each row's state with its device when the list reorders.
        items(devices, key = { it.address }) { device ->
            val isPaired = device.address in pairedAddresses
            // pick serves both the row and its radio button, so either tap selects the device,
            // saves its address under last_bt_device_address and, for an unpaired device, requests
            // a bond.
            val pick = {
                selectedDevice.value = device
                sharedPrefs.edit { putString("last_bt_device_address", device.address) }
                // A found device is paired on pick; the bond broadcast refreshes the paired list.
                if (!isPaired) requestBluetoothBond(context, permissionLauncher, device)
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable { pick() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selectedDevice.value?.address == device.address,
                    onClick = { pick() }
                )
                // Unpaired devices get the " - 미페어링" suffix after their label.
                Text(
                    text = bluetoothDeviceLabel(device, discoveredDeviceNameCache) + if (isPaired) "" else " - 미페어링",
                    fontSize = 14.sp
                )
            }
        }
    }
}
