/*
 * Shows a label and a narrow numeric text field bound to the caller's MutableState<String>. The
 * value stays a string here, so parsing it into a number is left to whoever reads the state. This
 * composable only rejects edits that contain non-digit characters.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.IntervalInputItemContent(intervalInput: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width left after the fixed 100 dp field, pushing the
        // field to the right edge.
        Text(
            text = "트랙기록간격",
            modifier = Modifier.weight(1f)
        )

        OutlinedTextField(
            value = intervalInput.value,
            onValueChange = { newValue ->
                // Accept only digit-only input
                if (newValue.all { it.isDigit() }) {
                    // An edit is kept only if every character is a digit: typing "12a" over "12"
                    // is dropped and the field stays "12". The keyboard type does not stop pasted
                    // text, so this check is what filters it. Clearing the field is accepted,
                    // because all{} is true for an empty string, so readers must handle blank
                    // input.
                    intervalInput.value = newValue
                }
            },
            modifier = Modifier.width(100.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number
            )
        )
    }
}
