/*
 * Shows the chosen EPSG code in a read-only field that opens a list of code options, and writes
 * only the code part of a picked option back to epsg. Display and storage differ: the field looks
 * up the first option whose code matches epsg and shows its full text, while epsgCodeOf strips the
 * name from a picked option.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The field and menu inside CoordinateSystemItem's ExposedDropdownMenuBox. An option is either a
 * bare code ("5186") or a code with its name ("5186 - GRS80 중부원점"); epsg always holds the code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.EpsgDropdownMenu(
    epsg: MutableState<String>,
    epsgExpanded: MutableState<Boolean>,
    epsgOptions: List<String>
) {
    // A code with no matching option (e.g. an older saved value) is shown as the code alone.
    val selectedOption = epsgOptions.firstOrNull { epsgCodeOf(it) == epsg.value }
    // Example: with epsg "5186" and options ["5185", "5186 - GRS80 중부원점"], the field shows the
    // second option in full; the empty onValueChange never fires because the field is read-only.
    TextField(
        value = selectedOption ?: epsg.value,
        onValueChange = {},
        readOnly = true,
        label = { Text("EPSG") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = epsgExpanded.value) },
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
            .fillMaxWidth()
    )
    ExposedDropdownMenu(
        expanded = epsgExpanded.value,
        onDismissRequest = { epsgExpanded.value = false }
    ) {
        // Picking closes the menu and stores the stripped code, so epsg never holds an option's
        // name part.
        epsgOptions.forEach { option ->
            DropdownMenuItem(
                text = { Text(option) },
                onClick = {
                    epsg.value = epsgCodeOf(option)
                    epsgExpanded.value = false
                }
            )
        }
    }
}

// "5186 - GRS80 중부원점" → "5186"; a bare code is returned as it is
private fun epsgCodeOf(option: String): String = option.substringBefore(" - ").trim()
