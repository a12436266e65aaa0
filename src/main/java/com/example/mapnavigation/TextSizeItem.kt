/*
 * Renders a labelled text-size field as a lazy-list entry and keeps the raw string in caller-owned
 * MutableState. Edits are filtered before they are stored, and a number keyboard is requested, but
 * nothing here converts the text to a number.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// 글자 크기 입력 항목 컴포넌트
internal class TextSizeItem(private val textSize: MutableState<String>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text("글자 크기 (m)", style = MaterialTheme.typography.labelLarge)
        OutlinedTextField(
            value = textSize.value,
            onValueChange = {
                if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) {
                    // Only empty text, or digits with at most one dot, gets here. For example
                    // "12.5", "3." and "." are stored, while "1.2.3" or "-1" leave the previous
                    // text in place.
                    textSize.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(modifier = Modifier.height(16.dp))
    }
}
