/*
 * Shows a labelled colour picker row for the point colour, writing each chosen colour Int straight
 * back into the caller's shared state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 포인트 색상 선택 항목 컴포넌트
internal class PointColorItem(private val pointColor: MutableState<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ColorPickerRow("포인트 색상", pointColor.value, onColorChange = { pointColor.value = it })
    }
}
