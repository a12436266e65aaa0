/*
 * Builds the map app's settings dialog and the Bluetooth helpers it relies on. SettingsDialog
 * loads every editable value from the "app_prefs" preferences into local Compose state. The
 * sections in its LazyColumn edit that state, and all of it is written back in one editor
 * transaction only when the confirm button is pressed. Bonded receivers come from
 * refreshPairedDevices, and scan results arrive through a broadcast receiver and
 * addDiscoveredDevice. persistDiscoveredDevices and loadPersistedDiscoveredDevices keep the last
 * scan list in "last_spp_scan_devices" between dialog openings. Permission and enable requests go
 * through activity result launchers, so each Bluetooth action returns after launching one and must
 * be triggered again once the user answers.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale

/**
 * Takes the NTRIP client, status strings and callbacks from the caller. The project name goes out
 * through onProjectNameChanged and the clamped interval through onIntervalSaved, both only on
 * confirm. The calibration parameters are forwarded unchanged to CalibrationSection.
 */
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    bluetoothStatus: String,
    ntripStatus: String,
    projectName: String,
    onProjectNameChanged: (String) -> Unit,
    onDismissRequest: () -> Unit,
    onIntervalSaved: (Float) -> Unit,
    isCalibrationEnabled: Boolean = false,
    onCalibrationRequest: () -> Unit = {},
    onCalibrationClear: () -> Unit = {}
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Every preference value below is read once, inside remember, so changes other code makes to
    // these keys while the dialog is open are not picked up.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    var tempProjectName by remember { mutableStateOf(projectName) }
    // Falls back to 5186 both when the key is missing and when the stored value is null.
    val selectedEpsgState = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    val selectedEpsg by selectedEpsgState
    // The stored float is truncated for display, so 5.0 shows as "5" and 2.7 shows as "2". Saving
    // without editing the field then writes 2.0.
    val intervalInputState = remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f).toInt().toString()) }
    val intervalInput by intervalInputState
    // Locale.US keeps a dot as the decimal separator so toFloatOrNull can parse the text back on
    // save; 1.5 becomes "1.50" and the default 0.0 becomes "0.00".
    var offsetX by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_x", 0.0f))) }
    var offsetY by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("map_offset_y", 0.0f))) }
    var altitudeOffset by remember { mutableStateOf(String.format(Locale.US, "%.2f", sharedPrefs.getFloat("altitude_offset", 0.0f))) }
    val cursorShapeState = remember { mutableStateOf(CursorShape.from(sharedPrefs.getString("cursor_shape", "DOT"))) }
    val cursorShape by cursorShapeState

    // getDefaultAdapter returns null on hardware without Bluetooth, and every helper below accepts
    // a null adapter.
    val bluetoothAdapter = remember { BluetoothAdapter.getDefaultAdapter() }
    var pairedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    val discoveredDevicesState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var discoveredDevices by discoveredDevicesState
    // Maps a device address to its last known name. It is used when a scan result or a restored
    // device reports a null name, so the name filter and the persisted entry can still use a name.
    val discoveredDeviceNameCache = remember { mutableStateMapOf<String, String>() }
    val isDiscoveringState = remember { mutableStateOf(false) }
    var isDiscovering by isDiscoveringState
    var showPermissionDeniedDialog by remember { mutableStateOf(false) }

    val ntripServerState = remember { mutableStateOf(sharedPrefs.getString("ntrip_server", "") ?: "") }
    var ntripServer by ntripServerState
    val ntripPortState = remember { mutableStateOf(sharedPrefs.getString("ntrip_port", "2101") ?: "2101") }
    var ntripPort by ntripPortState
    val ntripUserState = remember { mutableStateOf(sharedPrefs.getString("ntrip_user", "") ?: "") }
    var ntripUser by ntripUserState
    val ntripPasswordState = remember { mutableStateOf(sharedPrefs.getString("ntrip_password", "") ?: "") }
    var ntripPassword by ntripPasswordState
    val ntripMountpointState = remember { mutableStateOf(sharedPrefs.getString("ntrip_mountpoint", "") ?: "") }
    var ntripMountpoint by ntripMountpointState
    val selectedDeviceState = remember { mutableStateOf<BluetoothDevice?>(null) }
    var selectedDevice by selectedDeviceState

    var mountPoints by remember { mutableStateOf<List<String>>(emptyList()) }
    var isFetchingMountPoints by remember { mutableStateOf(false) }
    var mountPointMenuExpanded by remember { mutableStateOf(false) }
    var pairedDeviceMenuExpanded by remember { mutableStateOf(false) }
    var showServerListDialog by remember { mutableStateOf(false) }

    // Both states are handed to NtripStatusItem. Nothing in this function sets
    // showAdminPhoneDialog to true, so the admin dialogs open only through that item.
    val disconnectClickCountState = remember { mutableStateOf(0) }
    val showAdminPhoneDialogState = remember { mutableStateOf(false) }
    var showAdminPhoneDialog by showAdminPhoneDialogState
    var showAdminPasswordDialog by remember { mutableStateOf(false) }
    var adminPhoneNumber by remember { mutableStateOf("") }
    var showActivationCodeDialog by remember { mutableStateOf(false) }
    var activationCode by remember { mutableStateOf("") }

    val lifecycleOwner = LocalLifecycleOwner.current
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Seeded once here and kept current by the resume observer below.
    var isIgnoringBatteryOptimizations by remember { mutableStateOf(powerManager.isIgnoringBatteryOptimizations(context.packageName)) }

    // Re-reads the exemption on every ON_RESUME, so returning from the system battery settings
    // updates BatteryOptimizationSection without reopening the dialog.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect runs the returned LifecycleObserverDisposable when the effect leaves
        // composition or when lifecycleOwner changes.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The result is ignored, so after the user answers the enable prompt, discovery must be
    // started again.
    val enableBluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    // Shared by every Bluetooth action. On success it only shows a toast, so the action that asked
    // for the permission is not re-run automatically.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val allPermissionsGranted = permissions.values.all { it }
        if (allPermissionsGranted) {
            Toast.makeText(context, "권한이 허용되었습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
        } else {
            activity?.let {
                // True when the system would show no rationale for at least one requested
                // permission. After a denial this means the user chose not to be asked again, so
                // only the app settings screen can grant it.
                val shouldShowSettings = permissions.keys.any { permission ->
                    !ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
                }
                if (shouldShowSettings) {
                    showPermissionDeniedDialog = true
                } else {
                    Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
                }
            } ?: Toast.makeText(context, "블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
        }
    }

    // Remembered so that one receiver instance is registered and later handed to
    // BluetoothScanDisposable. Its callbacks write straight into this dialog's state.
    val receiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // The typed getParcelableExtra overload exists from API 33; older releases
                        // need the deprecated untyped form.
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        device?.let {
                            // Scan results can arrive with a null name, so a name cached from an
                            // earlier result or from the persisted list is used for isMyGpsDevice.
                            // If neither is known, null is passed to the filter.
                            val deviceNameForFilter = it.name ?: discoveredDeviceNameCache[it.address]
                            if (isMyGpsDevice(deviceNameForFilter)) {
                                addDiscoveredDevice(discoveredDeviceNameCache, discoveredDevicesState, sharedPrefs, it)
                            }
                        }
                    }
                    // Discovery ending for any reason resets the flag that
                    // settingsDialogStartDiscovery set.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> { isDiscovering = false }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        // Pairing or unpairing through the system dialog reloads the bonded list.
                        // If no device is selected yet, this may also restore the last used one.
                        refreshPairedDevices(
                            context = context,
                            permissionLauncher = permissionLauncher,
                            bluetoothAdapter = bluetoothAdapter,
                            sharedPrefs = sharedPrefs,
                            pairedDevices = { pairedDevices },
                            setPairedDevices = { pairedDevices = it },
                            selectedDevice = { selectedDevice },
                            setSelectedDevice = { selectedDevice = it }
                        )
                    }
                }
            }
        }
    }

    // Runs once when the dialog first composes. Bonded devices load first so the saved receiver
    // can be reselected, then the persisted scan list, which also fills the name cache.
    LaunchedEffect(Unit) {
        refreshPairedDevices(
            context = context,
            permissionLauncher = permissionLauncher,
            bluetoothAdapter = bluetoothAdapter,
            sharedPrefs = sharedPrefs,
            pairedDevices = { pairedDevices },
            setPairedDevices = { pairedDevices = it },
            selectedDevice = { selectedDevice },
            setSelectedDevice = { selectedDevice = it }
        )
        discoveredDevices = loadPersistedDiscoveredDevices(
            bluetoothAdapter = bluetoothAdapter,
            sharedPrefs = sharedPrefs,
            discoveredDeviceNameCache = discoveredDeviceNameCache
        )
    }

    // The receiver stays registered for as long as the dialog is shown, whether or not a scan
    // runs, so bond changes are seen even without discovery.
    DisposableEffect(Unit) {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(receiver, filter)
        // DisposableEffect runs the returned BluetoothScanDisposable when the dialog leaves
        // composition.
        BluetoothScanDisposable(bluetoothAdapter, context, receiver)
    }

    // Reached only from the permission callback, when a permanent denial has been detected.
    if (showPermissionDeniedDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDeniedDialog = false },
            title = { Text("권한 필요") },
            text = { Text("블루투스 검색을 위해서는 권한이 필요합니다. 설정 화면으로 이동하여 권한을 수동으로 허용하시겠습니까?") },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                        context.startActivity(intent)
                        showPermissionDeniedDialog = false
                    }
                ) {
                    Text("설정으로 이동")
                }
            },
            dismissButton = {
                Button(onClick = { showPermissionDeniedDialog = false }) {
                    Text("닫기")
                }
            }
        )
    }

    if (showServerListDialog) {
        // User and password are replaced only when the chosen entry has non-blank values, so an
        // entry with an empty user keeps what was typed. Host, port and mountpoint are always
        // replaced. Nothing is saved until confirm.
        NtripServerSelectionDialog(
            onDismissRequest = { showServerListDialog = false },
            onServerSelected = { host, port, user, pass, mountpoint ->
                ntripServer = host
                ntripPort = port
                if (user.isNotBlank()) ntripUser = user
                if (pass.isNotBlank()) ntripPassword = pass
                ntripMountpoint = mountpoint
                showServerListDialog = false
            }
        )
    }

    // The admin flow has three steps: phone number, password, then the generated activation code.
    // Each dialog closes itself and opens the next.
    if (showAdminPhoneDialog) {
        // Remembered inside the if block, so the field starts empty every time this dialog opens;
        // the same holds for the password field below.
        var phoneInput by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPhoneDialog = false },
            title = { Text("관리자 인증") },
            text = {
                TextField(
                    value = phoneInput,
                    onValueChange = { phoneInput = it },
                    label = { Text("핸드폰번호 입력") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                Button(onClick = {
                    adminPhoneNumber = phoneInput
                    showAdminPhoneDialog = false
                    showAdminPasswordDialog = true
                }) {
                    Text("확인")
                }
            },
            dismissButton = {
                Button(onClick = { showAdminPhoneDialog = false }) { Text("취소") }
            }
        )
    }

    if (showAdminPasswordDialog) {
        var passwordInput by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAdminPasswordDialog = false },
            title = { Text("관리자 인증") },
            text = {
                TextField(
                    value = passwordInput,
                    onValueChange = { passwordInput = it },
                    label = { Text("비밀번호 입력") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                Button(onClick = {
                    if (passwordInput == "3351") {
                        // Receives the phone number captured in the first step. A wrong entry
                        // shows a toast and keeps this dialog open.
                        activationCode = generateActivationCode(adminPhoneNumber)
                        showAdminPasswordDialog = false
                        showActivationCodeDialog = true
                    } else {
                        Toast.makeText(context, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Text("확인")
                }
            },
            dismissButton = {
                Button(onClick = { showAdminPasswordDialog = false }) { Text("취소") }
            }
        )
    }

    if (showActivationCodeDialog) {
        AlertDialog(
            onDismissRequest = { showActivationCodeDialog = false },
            title = { Text("활성 코드") },
            text = { Text("생성된 활성 코드: $activationCode") },
            confirmButton = {
                Button(onClick = { showActivationCodeDialog = false }) { Text("확인") }
            }
        )
    }


    // Sorting the pairs and rebuilding with toMap keeps insertion order, so the dropdown lists
    // codes in ascending order. All codes have four digits, so string order equals numeric order.
    val epsgOptions = mapOf(
        "4326" to "경위도", "2096" to "서부(Bessel)", "2097" to "중부(Bessel)", "2098" to "동부(Bessel)",
        "5174" to "중부(Korean1985)", "5175" to "서부(Korean1985)", "5176" to "동부(Korean1985)",
        "5177" to "동해(Korean1985)", "5181" to "GRS80/Y50만", "5185" to "GRS80 서부원점",
        "5186" to "GRS80 중부원점", "5187" to "GRS80 동부원점", "5188" to "GRS80 동해원점"
    ).toList().sortedBy { (key, _) -> key }.toMap()
    // Passed to CoordinateSystemItem as its dropdown's open flag.
    val expandedState = remember { mutableStateOf(false) }

    // Gives the LazyColumn a bounded height to scroll within.
    AlertDialog(
        modifier = Modifier.height(600.dp),

        onDismissRequest = onDismissRequest,
        title = { Text("설정", style = MaterialTheme.typography.titleMedium) },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                item { ProjectNameSection(tempProjectName, { tempProjectName = it }) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                // Receives getters and setters rather than values, so the section can read and
                // replace the paired list, the discovered list and the selected device owned here.
                item { ReceiverSelectionSection(context, permissionLauncher, bluetoothAdapter, sharedPrefs, { pairedDevices }, { discoveredDevices }, { pairedDeviceMenuExpanded }, { pairedDeviceMenuExpanded = it }, { pairedDevices = it }, { discoveredDevices = it }, { selectedDevice = it }, { selectedDevice }, discoveredDeviceNameCache) }
                item { with(SettingsDialogItemContent(bluetoothStatus, bluetoothAdapter, enableBluetoothLauncher, context, permissionLauncher, ntripClient, ntripConnectionCallbacks, isDiscoveringState, discoveredDevicesState, selectedDeviceState)) { invoke() } }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                item { NtripServerListSection { showServerListDialog = true } }
                item { NtripServerPortSection(ntripServer, { ntripServer = it }, ntripPort, { ntripPort = it }) }
                item { NtripLoginSection(ntripUser, { ntripUser = it }, ntripPassword, { ntripPassword = it }) }
                item { MountpointSection(mountPointMenuExpanded, { mountPointMenuExpanded = it }, ntripMountpoint, { ntripMountpoint = it }, mountPoints) }
                item { MountpointFetchSection(context, ntripPort, isFetchingMountPoints, { isFetchingMountPoints = it }, ntripServer, ntripUser, ntripPassword, { mountPoints = it }, { mountPointMenuExpanded = it }) }
                // Gets the NTRIP field states themselves, plus the click counter and the admin
                // dialog flag, so it can change them directly.
                item { with(NtripStatusItem(ntripStatus, ntripClient, context, sharedPrefs, ntripConnectionCallbacks, ntripPortState, selectedDeviceState, ntripServerState, ntripUserState, ntripPasswordState, ntripMountpointState, disconnectClickCountState, showAdminPhoneDialogState)) { Content() } }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                item { CalibrationSection(isCalibrationEnabled, onCalibrationRequest, onCalibrationClear) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                item { Text("백그라운드 설정", style = MaterialTheme.typography.titleSmall) }
                item { BatteryOptimizationSection(context, { isIgnoringBatteryOptimizations }) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                item { AppPermissionSection(context) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                // Options are passed as "code - name" strings in ascending code order.
                item { CoordinateSystemItem(expandedState, selectedEpsgState, epsgOptions.map { (code, name) -> "$code - $name" })(this) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                // Offsets stay text while editing. Unparsable text such as "-" or an empty field
                // is saved as 0.0.
                item { OffsetSection(offsetX, { offsetX = it }, offsetY, { offsetY = it }, altitudeOffset, { altitudeOffset = it }) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                item { CursorShapeItemContent(cursorShapeState) }
                item { Divider(modifier = Modifier.padding(vertical = 8.dp)) }
                // Only the text is edited here; it is parsed and clamped on confirm. "0.5" saves
                // 1.0, "900" saves 600.0 and non-numeric text saves 5.0.
                item { IntervalInputItemContent(intervalInputState) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val newInterval = intervalInput.toFloatOrNull()?.coerceIn(1.0f, 600.0f) ?: 5.0f
                    onProjectNameChanged(tempProjectName)
                    sharedPrefs.edit()
                        .putString("project_name", tempProjectName)
                        .putString("epsg_code", selectedEpsg)
                        .putFloat("recording_interval", newInterval)
                        .putFloat("map_offset_x", offsetX.toFloatOrNull() ?: 0.0f)
                        .putFloat("map_offset_y", offsetY.toFloatOrNull() ?: 0.0f)
                        .putFloat("altitude_offset", altitudeOffset.toFloatOrNull() ?: 0.0f)
                        .putString("cursor_shape", cursorShape.name)
                        .putString("ntrip_server", ntripServer)
                        .putString("ntrip_port", ntripPort)
                        .putString("ntrip_user", ntripUser)
                        .putString("ntrip_password", ntripPassword)
                        .putString("ntrip_mountpoint", ntripMountpoint)
                        .apply()
                    onIntervalSaved(newInterval)
                    Toast.makeText(context, "저장되었습니다.", Toast.LENGTH_SHORT).show()
                    onDismissRequest()
                }
            ) {
                // Confirm first calls onProjectNameChanged, then writes every field in a single
                // apply, passes the same clamped interval to onIntervalSaved, and closes the
                // dialog.
                Text("확인")
            }
        },
        dismissButton = {
            Button(
                onClick = onDismissRequest
            ) {
                // Cancel only closes the dialog. The edited state is dropped with it, and nothing
                // is written here.
                Text("취소")
            }
        }
    )
}

/**
 * Lists the built-in NTRIP servers as buttons and reports the chosen entry's fields. It does not
 * close itself, so the caller's onServerSelected must hide it.
 */
@Composable
fun NtripServerSelectionDialog(
    onDismissRequest: () -> Unit,
    onServerSelected: (host: String, port: String, user: String, password: String, mountpoint: String) -> Unit
) {
    // Server list
    val servers = listOf(
        NtripServerInfo("RTS1", "rts1.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM23"),
        NtripServerInfo("RTS2", "rts2.ngii.go.kr", "2101", "", "ngii", "VRS-RTCM32"),
        NtripServerInfo("RTS3", "rts3.ngii.go.kr", "2101", "", "ngii", "GVRS"),
        NtripServerInfo("MYGPS", "kr.icecors.com", "8686", "YOUR_NTRIP_USER", "YOUR_NTRIP_PASSWORD", "Mountpoint")
    )

    // confirmButton is empty, so apart from picking a server the dialog closes only through
    // onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("NTRIP 서버 선택") },
        text = {
            LazyColumn {
                items(servers.size) { index ->
                    val server = servers[index]
                    Button(
                        onClick = {
                            onServerSelected(server.host, server.port, server.user, server.password, server.mountpoint)
                        },
                    ) {
                        Text(server.name)
                    }
                }
            }
        },
        confirmButton = {}
    )
}

// BLE-only devices cannot be used over a classic SPP connection
@SuppressLint("MissingPermission")
private fun isSppCapable(device: BluetoothDevice): Boolean {
    // Classic and dual-mode devices pass, as does DEVICE_TYPE_UNKNOWN, which a device can report
    // before its type is known.
    return device.type != BluetoothDevice.DEVICE_TYPE_LE
}

/**
 * Reloads the bonded SPP-capable devices. When nothing is selected yet, it reselects the device
 * saved under "last_bt_device_address" if that device is still bonded and passes isMyGpsDevice.
 */
@SuppressLint("MissingPermission")
internal fun refreshPairedDevices(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    pairedDevices: () -> List<BluetoothDevice>,
    setPairedDevices: (List<BluetoothDevice>) -> Unit,
    selectedDevice: () -> BluetoothDevice?,
    setSelectedDevice: (BluetoothDevice?) -> Unit
) {
    // From API 31, reading bonded devices needs BLUETOOTH_CONNECT. Without it the lists are left
    // untouched and the permission is requested instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val permission = Manifest.permission.BLUETOOTH_CONNECT
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(arrayOf(permission))
            return
        }
    }

    val pairedDevicesList = if (bluetoothAdapter != null && bluetoothAdapter.bondedDevices != null) {
        bluetoothAdapter.bondedDevices.filter { isSppCapable(it) }
    } else {
        emptyList()
    }
    setPairedDevices(pairedDevicesList)

    val lastDeviceAddress = sharedPrefs.getString("last_bt_device_address", null)
    // An existing selection is never overridden, so a refresh after a bond change keeps the user's
    // current choice.
    if (lastDeviceAddress != null && selectedDevice() == null) {
        // The lookup goes through the getter, which in both callers reads the state just set, so a
        // saved device that is no longer bonded is not selected.
        val lastDevice = pairedDevices().find { it.address == lastDeviceAddress }
        if (lastDevice != null && isMyGpsDevice(lastDevice.name)) {
            setSelectedDevice(lastDevice)
        }
    }
}

// The MutableState form, for SettingsDialogReceiver and DeviceScannerDialog
internal fun refreshPairedDevices(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    pairedDevices: MutableState<List<BluetoothDevice>>,
    selectedDevice: MutableState<BluetoothDevice?>
) = refreshPairedDevices(context, permissionLauncher, bluetoothAdapter, sharedPrefs, { pairedDevices.value }, { pairedDevices.value = it }, { selectedDevice.value }, { selectedDevice.value = it })

/**
 * Rewrites the whole set from the given list on each call, so the stored set mirrors the in-memory
 * list as of the last addition.
 */
@SuppressLint("MissingPermission")
private fun persistDiscoveredDevices(
    sharedPrefs: SharedPreferences,
    discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    devices: List<BluetoothDevice>
) {
    // Each entry is stored as "address|name"
    val serialized = devices.map { device ->
        val address = device.address
        // A device with no reported and no cached name is stored with an empty name, as in
        // "AA:BB:CC:DD:EE:FF|". Loading turns that blank part back into null and caches nothing.
        val name = device.name ?: discoveredDeviceNameCache[address].orEmpty()
        "$address|$name"
    }.toSet()
    // A string set keeps no order, so the restored list can come back in a different order than
    // the devices were found.
    sharedPrefs.edit().putStringSet("last_spp_scan_devices", serialized).apply()
}

@SuppressLint("MissingPermission")
private fun loadPersistedDiscoveredDevices(
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    discoveredDeviceNameCache: SnapshotStateMap<String, String>
): List<BluetoothDevice> {
    // Without an adapter nothing can be rebuilt, and the name cache is left untouched.
    val adapter = bluetoothAdapter ?: return emptyList()
    val raw = sharedPrefs.getStringSet("last_spp_scan_devices", emptySet()) ?: emptySet()
    return raw.mapNotNull { entry ->
        val parts = entry.split("|", limit = 2)
        val address = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val name = parts.getOrNull(1)?.takeIf { it.isNotBlank() }
        if (name != null) {
            // The cache is filled before the SPP check, so a name can be cached for an entry that
            // the check then drops.
            discoveredDeviceNameCache[address] = name
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; only that
            // entry is skipped, and the rest of the load continues.
            adapter.getRemoteDevice(address)?.takeIf { isSppCapable(it) }
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}

/**
 * Called from the scan receiver after the name filter. It rejects BLE-only devices, caches the
 * reported name, appends the device once per address and saves the list.
 */
@SuppressLint("MissingPermission")
internal fun addDiscoveredDevice(
    discoveredDeviceNameCache: SnapshotStateMap<String, String>,
    discoveredDevices: MutableState<List<BluetoothDevice>>,
    sharedPrefs: SharedPreferences,
    newDevice: BluetoothDevice
) {
    if (!isSppCapable(newDevice)) return

    newDevice.name?.let {
        discoveredDeviceNameCache[newDevice.address] = it
    }

    val list = discoveredDevices.value
    // A repeated ACTION_FOUND for an address already in the list leaves the list unchanged.
    if (list.none { it.address == newDevice.address }) {
        discoveredDevices.value = (list + newDevice).distinctBy { it.address }
    }
    // Runs for duplicates as well, so a name learned later is written for a device that is already
    // listed.
    persistDiscoveredDevices(
        sharedPrefs = sharedPrefs,
        discoveredDeviceNameCache = discoveredDeviceNameCache,
        devices = discoveredDevices.value
    )
}

/**
 * Before API 31 the Bluetooth runtime permissions do not exist, so it reports true there.
 */
internal fun hasBluetoothPermission(context: Context, permission: String): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Each blocking condition launches one request and returns, so the user must start the scan again
 * afterwards.
 */
@SuppressLint("MissingPermission")
internal fun settingsDialogStartDiscovery(
    bluetoothAdapter: BluetoothAdapter?,
    enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    context: Context,
    isDiscovering: MutableState<Boolean>,
    discoveredDevices: MutableState<List<BluetoothDevice>>
) {
    // Without an adapter the call returns with no feedback to the user.
    if (bluetoothAdapter == null) return
    if (!bluetoothAdapter.isEnabled) {
        enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        return
    }
    if (!hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
        permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN))
        return
    }

    // Cancelling first lets a second tap restart a scan that is already running.
    if (isDiscovering.value) {
        bluetoothAdapter.cancelDiscovery()
    }
    // The on-screen list is cleared, but the persisted set is rewritten only when the next device
    // is added.
    discoveredDevices.value = emptyList()
    bluetoothAdapter.startDiscovery()
    // Reset by ACTION_DISCOVERY_FINISHED in the dialog's receiver.
    isDiscovering.value = true
    Toast.makeText(context, "검색 시작...", Toast.LENGTH_SHORT).show()
}
