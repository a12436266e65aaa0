/*
 * Shared test helpers. One is a JUnit rule that grants location and Bluetooth permissions on the
 * Robolectric application before the wrapped statement runs. The other flattens a Compose
 * semantics tree into the list of texts and bracketed content descriptions it shows.
 */
package com.example.mapnavigation

import android.Manifest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows

/** Grants the app's runtime permissions before the activity starts, as a user who said yes. */
class GrantPermissions : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Granted on the application's shadow, so any later permission check in the process
            // sees them as granted.
            Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            // Runs only after the grant, so an activity rule chained inside starts with
            // permissions in place.
            base.evaluate()
        }
    }
}

/** The texts and content descriptions of a semantics tree, in tree order: what the screen shows. */
fun screenTexts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }) +
        node.children.flatMap { screenTexts(it) }
