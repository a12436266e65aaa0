/*
 * Renders a labelled coordinate-system dropdown as one lazy-list entry. Its open/closed flag and
 * selected value live in caller-owned MutableState, so they survive recomposition and the caller
 * can see them.
 */
package com.example.mapnavigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// EPSG 드롭다운 항목 컴포넌트
internal class CoordinateSystemItem(
    private val epsgExpanded: MutableState<Boolean>,
    private val epsg: MutableState<String>,
    private val epsgOptions: List<String>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text("좌표계 선택", style = MaterialTheme.typography.labelLarge)
        // The flag is flipped on every expand-change request, ignoring the Boolean the callback
        // passes, so each tap on the anchor toggles the menu.
        ExposedDropdownMenuBox(
            expanded = epsgExpanded.value,
            onExpandedChange = { epsgExpanded.value = !epsgExpanded.value }
        ) {
            // The menu gets the same epsg and expanded state objects, so anything it writes to
            // them shows here on the next recomposition.
            EpsgDropdownMenu(epsg, epsgExpanded, epsgOptions)
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
