/*
 * Shows a labelled colour picker row for the text colour, writing each chosen colour Int straight
 * back into the caller's shared state.
 */
package com.example.mapnavigation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 텍스트 색상 선택 항목 컴포넌트
internal class TextColorItem(private val textColor: MutableState<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ColorPickerRow("텍스트 색상", textColor.value, onColorChange = { textColor.value = it })
    }
}
