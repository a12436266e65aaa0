/*
 * Two composables supply the changing text of the settings dialog's receiver buttons. The buttons
 * themselves stay fixed, and only these labels follow the scan and connection state that the
 * caller passes in.
 */
package com.example.mapnavigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of the scan button: reads isDiscovering.value here, so only this label recomposes when a
 * scan starts or ends.
 */
@Composable
fun SettingsDialogItemButtonLabel(isDiscovering: MutableState<Boolean>) {
    Text(if (isDiscovering.value) "검색 중..." else "장치 검색")
}

/**
 * Label of the receiver connect button. isConnected comes from the caller's "연결됨" match on the
 * status text, so the label and the button's action always agree.
 */
@Composable
fun SettingsDialogItemConnectLabel(isConnected: Boolean) {
    Text(if (isConnected) "연결 해제" else "연결")
}
