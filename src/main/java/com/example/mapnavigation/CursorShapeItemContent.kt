/*
 * Shows a heading followed by one radio-button row per CursorShape constant, in declaration order,
 * and writes the chosen constant straight into the caller's MutableState. Tapping anywhere on a
 * row and tapping its radio button both set the same value, so the two input paths cannot
 * disagree. The selected row is derived from the state on each recomposition. Options whose
 * rotates flag is true get an extra gray note after their label.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.CursorShapeItemContent(cursorShape: MutableState<CursorShape>) {
    Text(text = "커서 모양", style = MaterialTheme.typography.bodyLarge)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // values() is read on every recomposition, so adding a constant to CursorShape adds a row
        // here with no other change.
        CursorShape.values().forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { cursorShape.value = option }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // selected compares each option with the current state, so exactly one row is
                // checked: the one equal to cursorShape.value.
                RadioButton(
                    selected = cursorShape.value == option,
                    onClick = { cursorShape.value = option },
                )
                Text(text = option.label)
                // Only rotating options get the 6 dp spacer and the smaller gray note; other rows
                // end right after the label.
                if (option.rotates) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "(진행방향으로 회전)",
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
