/*
 * Keeps the clear-all label in one place for the UI and tests.
 */
package com.example.mapnavigation

/** UI labels that ClearAllDataButton reads by name. */
@Suppress("ClassName")
object stringResources {
    const val labelClearAllData = "전체 삭제"
}
