/*
 * Stateless composables that build the sections of the settings dialog. Every value comes in as a
 * parameter or provider, and every change goes back out through a callback, so the caller owns all
 * state and these functions keep none. The receiver section merges paired and discovered Bluetooth
 * devices into one menu and stores the pick under last_bt_device_address. For an unpaired pick it
 * asks requestBluetoothBond to start pairing. The NTRIP sections edit server, port, login and
 * mount point, and MountpointFetchSection fills the mount point list from
 * NtripClient.fetchMountPoints. The remaining sections show calibration, battery optimisation, app
 * permission and offset controls.
 */
package com.example.mapnavigation

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.example.ntripclient.NtripClient

// 설정 대화상자의 항목들 (SettingsDialog의 item 순서대로)
// 수신기 연결, NTRIP 연결, 좌표계, 커서 모양, 기록 간격은 SettingsDialogItemContent, NtripStatusItem,
// CoordinateSystemItem, CursorShapeItemContent, IntervalInputItemContent가 맡는다.

// 프로젝트 이름
@Composable
fun ProjectNameSection(tempProjectName: String, onProjectNameChange: (String) -> Unit) {
    // The text is passed through untouched, so any trimming or checking of the name is left to
    // onProjectNameChange.
    TextField(
        value = tempProjectName,
        onValueChange = onProjectNameChange,
        label = { Text("프로젝트 이름") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

// GPS 수신기 선택 (페어링된 장치 + 검색된 장치)
@SuppressLint("MissingPermission")
@Composable
fun ReceiverSelectionSection(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    bluetoothAdapter: BluetoothAdapter?,
    sharedPrefs: SharedPreferences,
    pairedDevicesProvider: () -> List<BluetoothDevice>,
    discoveredDevicesProvider: () -> List<BluetoothDevice>,
    pairedDeviceMenuExpandedProvider: () -> Boolean,
    setPairedDeviceMenuExpanded: (Boolean) -> Unit,
    setPairedDevices: (List<BluetoothDevice>) -> Unit,
    setDiscoveredDevices: (List<BluetoothDevice>) -> Unit,
    setSelectedDevice: (BluetoothDevice?) -> Unit,
    selectedDeviceProvider: () -> BluetoothDevice?,
    discoveredDeviceNameCache: SnapshotStateMap<String, String>
) {
    // Providers are read once per composition for drawing, but the click handlers call them again,
    // so a handler acts on current values rather than on those captured here.
    val pairedDevices = pairedDevicesProvider()
    // A found device that is already paired is listed once, with the paired ones.
    val unpairedDevices = discoveredDevicesProvider().filter { found -> pairedDevices.none { it.address == found.address } }
    val selectedDevice = selectedDeviceProvider()
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("GPS 수신기", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                // The button shows the selected device's label, or a prompt when nothing is
                // selected, and each tap toggles the menu through the provider/setter pair.
                OutlinedButton(
                    onClick = { setPairedDeviceMenuExpanded(!pairedDeviceMenuExpandedProvider()) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(selectedDevice?.let { bluetoothDeviceLabel(it, discoveredDeviceNameCache) } ?: "수신기 선택")
                }
                DropdownMenu(
                    expanded = pairedDeviceMenuExpandedProvider(),
                    onDismissRequest = { setPairedDeviceMenuExpanded(false) }
                ) {
                    // A disabled placeholder item shows only when both lists are empty, for
                    // example before any scan with nothing paired, so the menu never opens blank.
                    if (pairedDevices.isEmpty() && unpairedDevices.isEmpty()) {
                        DropdownMenuItem(
                            text = { Text("장치가 없습니다. 장치 검색을 눌러주세요.") },
                            onClick = { setPairedDeviceMenuExpanded(false) },
                            enabled = false
                        )
                    }
                    // Choosing a paired device selects it, writes its address to sharedPrefs under
                    // last_bt_device_address, and closes the menu.
                    pairedDevices.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(bluetoothDeviceLabel(device, discoveredDeviceNameCache)) },
                            onClick = {
                                setSelectedDevice(device)
                                sharedPrefs.edit { putString("last_bt_device_address", device.address) }
                                setPairedDeviceMenuExpanded(false)
                            }
                        )
                    }
                    // The suffix marks unpaired entries. The selection and the saved address are
                    // written before the bond request, so the pick is kept even when
                    // requestBluetoothBond only asks for permission or pairing fails to start.
                    unpairedDevices.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(bluetoothDeviceLabel(device, discoveredDeviceNameCache) + " - 미페어링") },
                            onClick = {
                                // Pairing finishes later: the bond broadcast refreshes the paired list.
                                setSelectedDevice(device)
                                sharedPrefs.edit { putString("last_bt_device_address", device.address) }
                                requestBluetoothBond(context, permissionLauncher, device)
                                setPairedDeviceMenuExpanded(false)
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The paired list is read again through pairedDevicesProvider after
            // refreshPairedDevices, instead of using pairedDevices from composition, so the filter
            // uses whatever that call has just set.
            Button(
                onClick = {
                    refreshPairedDevices(
                        context = context,
                        permissionLauncher = permissionLauncher,
                        bluetoothAdapter = bluetoothAdapter,
                        sharedPrefs = sharedPrefs,
                        pairedDevices = pairedDevicesProvider,
                        setPairedDevices = setPairedDevices,
                        selectedDevice = selectedDeviceProvider,
                        setSelectedDevice = setSelectedDevice
                    )
                    // Devices that became paired leave the found list.
                    val paired = pairedDevicesProvider()
                    setDiscoveredDevices(discoveredDevicesProvider().filter { found -> paired.none { it.address == found.address } })
                }
            ) {
                Text("새로고침")
            }
        }
    }
}

// NTRIP 서버 목록 버튼
@Composable
fun NtripServerListSection(onShowServerList: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("NTRIP 설정", style = MaterialTheme.typography.titleSmall)
        Button(onClick = onShowServerList) {
            Text("NTRIP 서버 목록")
        }
    }
}

// 서버 주소와 포트
@Composable
fun NtripServerPortSection(
    ntripServer: String,
    onNtripServerChange: (String) -> Unit,
    ntripPort: String,
    onNtripPortChange: (String) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Only the ends are trimmed, on every keystroke. A space typed at the start or end
        // vanishes at once, while a space inside the text stays.
        TextField(
            value = ntripServer,
            onValueChange = { onNtripServerChange(it.trim()) },
            label = { Text("서버") },
            singleLine = true,
            modifier = Modifier.weight(0.65f)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // An empty string passes the all-digits check, so the field can be cleared. An edit such
        // as "12a" is refused as a whole and leaves "12" in place. The number itself is parsed
        // only when mount points are fetched.
        TextField(
            value = ntripPort,
            onValueChange = { newValue ->
                // Accept only digit-only input
                if (newValue.all { it.isDigit() }) onNtripPortChange(newValue)
            },
            label = { Text("포트") },
            singleLine = true,
            modifier = Modifier.weight(0.35f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}

// 사용자와 비밀번호
@Composable
fun NtripLoginSection(
    ntripUser: String,
    onNtripUserChange: (String) -> Unit,
    ntripPassword: String,
    onNtripPasswordChange: (String) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        TextField(
            value = ntripUser,
            onValueChange = onNtripUserChange,
            label = { Text("사용자") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The masking changes only what is drawn; onNtripPasswordChange receives the characters as
        // typed.
        TextField(
            value = ntripPassword,
            onValueChange = onNtripPasswordChange,
            label = { Text("비밀번호") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.weight(1f)
        )
    }
}

// 마운트포인트 입력과 가져온 목록
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MountpointSection(
    mountPointMenuExpanded: Boolean,
    setMountPointMenuExpanded: (Boolean) -> Unit,
    ntripMountpoint: String,
    setNtripMountpoint: (String) -> Unit,
    mountPoints: List<String>
) {
    // The field stays editable: a mount point can be typed without fetching the list.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        TextField(
            value = ntripMountpoint,
            onValueChange = setNtripMountpoint,
            label = { Text("마운트포인트") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                if (mountPoints.isNotEmpty()) {
                    // The arrow appears only after a fetch has produced a non-empty list, because
                    // with no list there is nothing to open.
                    IconButton(
                        onClick = { setMountPointMenuExpanded(!mountPointMenuExpanded) },
                        modifier = Modifier.semantics { contentDescription = "마운트포인트 목록" }
                    ) {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = mountPointMenuExpanded)
                    }
                }
            }
        )
        // Expansion is also gated on a non-empty list, so a flag left true after the list was
        // emptied opens no empty menu.
        DropdownMenu(
            expanded = mountPointMenuExpanded && mountPoints.isNotEmpty(),
            onDismissRequest = { setMountPointMenuExpanded(false) }
        ) {
            // Picking an entry replaces whatever was typed in the field and closes the menu.
            mountPoints.forEach { mountPoint ->
                DropdownMenuItem(
                    text = { Text(mountPoint) },
                    onClick = {
                        setNtripMountpoint(mountPoint)
                        setMountPointMenuExpanded(false)
                    }
                )
            }
        }
    }
}

// 캐스터의 소스 테이블에서 마운트포인트 가져오기
@Composable
fun MountpointFetchSection(
    context: Context,
    ntripPort: String,
    isFetchingMountPoints: Boolean,
    setIsFetchingMountPoints: (Boolean) -> Unit,
    ntripServer: String,
    ntripUser: String,
    ntripPassword: String,
    setMountPoints: (List<String>) -> Unit,
    setMountPointMenuExpanded: (Boolean) -> Unit
) {
    Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Disabled while a request runs, so only one fetch is in flight.
        Button(
            onClick = {
                val port = ntripPort.toIntOrNull()
                if (port == null) {
                    // toIntOrNull gives null for an empty or non-numeric port, for example "" or
                    // "80a". In that case no request is made and the spinner never shows.
                    Toast.makeText(context, "유효한 포트 번호를 입력하세요.", Toast.LENGTH_SHORT).show()
                } else {
                    // The flag is set before the call, so the button is disabled and the spinner
                    // appears at once. The callback clears the flag on every outcome, and that is
                    // what enables the button again.
                    setIsFetchingMountPoints(true)
                    // fetchMountPoints answers on the main thread.
                    NtripClient.fetchMountPoints(ntripServer, port, ntripUser, ntripPassword) { list, error ->
                        setIsFetchingMountPoints(false)
                        // An error leaves the previous list as it was. An empty result clears the
                        // list, which also hides the arrow, and says so. A non-empty result
                        // replaces the list and opens the menu straight away.
                        if (error != null) {
                            Toast.makeText(context, "마운트포인트 가져오기 실패: $error", Toast.LENGTH_LONG).show()
                        } else if (list.isEmpty()) {
                            setMountPoints(list)
                            Toast.makeText(context, "마운트포인트가 없습니다.", Toast.LENGTH_SHORT).show()
                        } else {
                            setMountPoints(list)
                            setMountPointMenuExpanded(true)
                        }
                    }
                }
            },
            enabled = !isFetchingMountPoints
        ) {
            Text(if (isFetchingMountPoints) "가져오는 중..." else "마운트포인트 가져오기")
        }
        // The spinner is tied to the same flag as the disabled button, so both appear and
        // disappear together.
        if (isFetchingMountPoints) {
            Spacer(modifier = Modifier.width(8.dp))
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
}

// 점보정
@Composable
fun CalibrationSection(
    isCalibrationEnabled: Boolean,
    onCalibrationRequest: () -> Unit,
    onCalibrationClear: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("점보정", style = MaterialTheme.typography.titleSmall)
        Text(
            text = if (isCalibrationEnabled) "점보정 적용 중" else "점보정 미적용",
            color = if (isCalibrationEnabled) Color(0xFF00C853) else Color.Gray
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Running calibration is always allowed, so a new calibration can be requested while
            // one is already applied.
            Button(onClick = onCalibrationRequest) {
                Text("점보정 실행")
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Only an applied calibration can be cleared.
            Button(onClick = onCalibrationClear, enabled = isCalibrationEnabled) {
                Text("보정 해제")
            }
        }
    }
}

// 배터리 최적화 제외
@SuppressLint("BatteryLife")
@Composable
fun BatteryOptimizationSection(context: Context, isIgnoringBatteryOptimizations: () -> Boolean) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The flag is read again on every resume, so returning from the system screen updates this.
        if (isIgnoringBatteryOptimizations()) {
            Text("배터리 최적화에서 제외되어 있습니다.", color = Color(0xFF00C853))
        } else {
            Text("배터리 최적화 때문에 백그라운드에서 기록이 멈출 수 있습니다.", color = Color.Gray)
            Button(
                onClick = {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The request action needs a package: URI naming this app, so the system
                        // can ask about this app directly rather than open a general list.
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                }
            ) {
                Text("배터리 최적화 제외")
            }
        }
    }
}

// 앱 권한 설정 화면 열기
@Composable
fun AppPermissionSection(context: Context) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("권한 설정", style = MaterialTheme.typography.titleSmall)
        Button(
            onClick = {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // Uri.fromParts builds the package URI that opens this app's details page in
                    // system settings, where the user can change its permissions.
                    data = Uri.fromParts("package", context.packageName, null)
                }
                context.startActivity(intent)
            }
        ) {
            Text("앱 권한 설정")
        }
    }
}

// 지도 X/Y 오프셋과 고도 오프셋 (m)
@Composable
fun OffsetSection(
    offsetX: String,
    onOffsetXChange: (String) -> Unit,
    offsetY: String,
    onOffsetYChange: (String) -> Unit,
    altitudeOffset: String,
    onAltitudeOffsetChange: (String) -> Unit
) {
    // The offsets stay strings so that half-typed values such as "-" or "1." can sit in a field.
    // Turning them into numbers is left to the callbacks.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("오프셋 설정", style = MaterialTheme.typography.titleSmall)
        OffsetField("지도 X 오프셋 (m)", offsetX, onOffsetXChange)
        OffsetField("지도 Y 오프셋 (m)", offsetY, onOffsetYChange)
        OffsetField("고도 오프셋 (m)", altitudeOffset, onAltitudeOffsetChange)
    }
}

@Composable
private fun OffsetField(label: String, value: String, onValueChange: (String) -> Unit) {
    // For example, "-12.5", "-", "." and the empty string all pass, so the field can be cleared or
    // half typed. "1.2.3", "--1" and "1-2" are refused.
    TextField(
        value = value,
        onValueChange = { newValue ->
            // A leading minus, digits and at most one dot; anything else keeps the old text.
            if (newValue.matches(Regex("^-?\\d*\\.?\\d*$"))) onValueChange(newValue)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
    Spacer(modifier = Modifier.height(4.dp))
}

// 목록에 보이는 장치 이름: 이름이 없으면 검색 때 저장한 이름, 그것도 없으면 "알 수 없는 장치"
@SuppressLint("MissingPermission")
internal fun bluetoothDeviceLabel(device: BluetoothDevice, discoveredDeviceNameCache: Map<String, String>): String {
    // The fallback goes from the system name, to the name cached during scanning, to a fixed
    // placeholder. The address is always appended, so a nameless device whose cache holds "RTK" is
    // shown as "RTK (address)".
    val name = device.name ?: discoveredDeviceNameCache[device.address] ?: "알 수 없는 장치"
    return "$name (${device.address})"
}

// 페어링되지 않은 장치에 페어링 요청 (결과는 ACTION_BOND_STATE_CHANGED로 들어온다)
@SuppressLint("MissingPermission")
internal fun requestBluetoothBond(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    device: BluetoothDevice
) {
    // Without BLUETOOTH_CONNECT the function only asks for that permission and returns, and makes
    // no second attempt itself.
    if (!hasBluetoothPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
        permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
        return
    }
    // An already bonded device needs no request, so the function returns without a toast.
    if (device.bondState == BluetoothDevice.BOND_BONDED) return
    // createBond returning true only means pairing has started; false means the request could not
    // be started at all.
    if (device.createBond()) {
        Toast.makeText(context, "페어링 요청 중...", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "페어링을 시작할 수 없습니다.", Toast.LENGTH_SHORT).show()
    }
}
