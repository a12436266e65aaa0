/*
 * Converts the byte count to megabytes and shows a long toast saying the DXF is too large.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast

fun showOversizedDxfToast(context: Context, fileSize: Long) {
    // 31457280 bytes divided by 1048576 gives 30.0.
    val sizeMB = fileSize / (1024.0 * 1024.0)
    val message = "DXF 파일 용량이 너무 커서(%.1fMB) 처리가 불가능합니다. (최대 30MB)".format(sizeMB)
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
