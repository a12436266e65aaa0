/*
 * Reports a failed project load as a long toast carrying the exception's message.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast

fun showLoadError(context: Context, e: Exception) {
    // If the exception has no message, the toast shows the text "null".
    Toast.makeText(context, "프로젝트 불러오기 오류: ${e.message}", Toast.LENGTH_LONG).show()
}
