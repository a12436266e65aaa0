/*
 * Shows a labelled colour picker row for the track colour, writing each chosen colour Int straight
 * back into the caller's shared state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 트랙 색상 선택 항목 컴포넌트
internal class TrackColorItem(private val trackColor: MutableState<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ColorPickerRow("트랙 색상", trackColor.value, onColorChange = { trackColor.value = it })
    }
}
