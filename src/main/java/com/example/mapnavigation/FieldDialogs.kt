package com.example.mapnavigation

import androidx.compose.runtime.Composable

@Composable
fun FieldDialogs(activity: MainActivity) {
}
