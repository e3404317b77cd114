/*
 * Attaches an accessibility content description to a modifier through Compose semantics.
 */
package app.renlevo.desktop

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

fun Modifier.contentDescription(value: String): Modifier =
    semantics { contentDescription = value }
