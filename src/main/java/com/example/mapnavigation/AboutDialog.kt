/*
 * Shows an About dialog with the build's version name and code. One button opens an external web
 * link through an ACTION_VIEW intent, and the other calls the caller's dismiss callback. The
 * caller decides whether the dialog is shown.
 */
package com.example.mapnavigation

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun AboutDialog(onDismissRequest: () -> Unit) {
    // The context is captured during composition because the click lambda that calls startActivity
    // cannot read composition locals itself.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/AvUKpzarJd8?si=E0NioOvNFDIRg8d2"))
                context.startActivity(intent)
            }) { Text("Version Info") }
        },
        dismissButton = {
            Button(onClick = onDismissRequest) { Text("License Info") }
        },
        title = { Text(text = "About") },
        text = {
            Text(
                text = """
                        App Version : ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})
                        EPSG Database is not included.
                        
                        Copyright (c) 2026 by Example Corp.
                    """.trimIndent()
            )
        }
    )
}
