package com.example.mapnavigation

import androidx.compose.runtime.Composable

@Composable
fun FileDialogs(activity: MainActivity) {
}
