/*
 * Hard-coded version name and code, fixed at these values.
 */
package com.example.mapnavigation

/** The app's version, shown by AboutDialog. */
object BuildConfig {
    const val VERSION_NAME = "1.0"
    const val VERSION_CODE = 1
}
