/*
 * Lets the user set a colour number either by typing it or by tapping one of seven preset
 * swatches, and reports each accepted number to the caller through onColorChange. The caller owns
 * the value: this composable only keeps the text being edited, resyncs it whenever color changes,
 * and marks the field as an error while that text is not a number from 1 to 255.
 */
package com.example.mapnavigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// 자주 쓰는 AutoCAD 색상 번호(ACI)와 화면 표시 색
private val commonAciColors = listOf(
    Triple(1, "빨강", Color(0xFFFF0000)),
    Triple(2, "노랑", Color(0xFFFFFF00)),
    Triple(3, "초록", Color(0xFF00FF00)),
    Triple(4, "하늘", Color(0xFF00FFFF)),
    Triple(5, "파랑", Color(0xFF0000FF)),
    Triple(6, "자홍", Color(0xFFFF00FF)),
    Triple(7, "흰색/검정", Color(0xFF000000))
)

/**
 * Picks a DXF colour index (ACI). GpxToDxfConverter keeps 1..255 and writes 7 otherwise, so only
 * numbers in that range are ever reported through onColorChange.
 */
@Composable
fun ColorPickerRow(label: String, color: Int, onColorChange: (Int) -> Unit) {
    // The typed text follows every new colour; an empty or out-of-range text stays local only.
    var colorText by remember(color) { mutableStateOf(color.toString()) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the label take the width left over by the fixed 110 dp field.
            Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            // Filtering happens in two stages: the text accepts empty input or one to three digits
            // up to 255, but only 1..255 reaches the caller. Typing "0" is shown in the error
            // state while the caller keeps its old colour; "256", "1000" and "12a" are dropped and
            // the field keeps its previous text.
            OutlinedTextField(
                value = colorText,
                onValueChange = { newValue ->
                    // Digits only, at most 255
                    if (newValue.isEmpty() || (newValue.length <= 3 && newValue.all { it.isDigit() } && newValue.toInt() <= 255)) {
                        // The condition's toInt ran only after the length and digit checks, so it
                        // parsed one to three digits; the text is stored even when it is 0 or
                        // empty.
                        colorText = newValue
                        // An empty text gives null and 0 fails takeIf, so neither calls
                        // onColorChange.
                        newValue.toIntOrNull()?.takeIf { it in 1..255 }?.let(onColorChange)
                    }
                },
                label = { Text("색상 번호") },
                singleLine = true,
                isError = colorText.toIntOrNull()?.let { it in 1..255 } != true,
                modifier = Modifier.width(110.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A swatch click reports its index directly; the text then follows because
            // remember(color) rebuilds colorText when the caller passes the new colour back.
            commonAciColors.forEach { (index, name, swatch) ->
                val selected = index == color
                // The ring is thicker and in the theme's primary colour only for the swatch whose
                // index equals color; a typed number outside 1..7 highlights none.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(swatch, CircleShape)
                        .border(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary else Color.Gray,
                            shape = CircleShape
                        )
                        .clickable { onColorChange(index) }
                        .semantics { contentDescription = "$label $name($index)" }
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
