/*
 * Holds one composable lambda for the downloads scene, which draws a microphone artwork fallback
 * with the given modifier and ignores the string argument.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the downloads scene.
internal object DownloadsComposables {

    val micIconLambda: @Composable (String, Modifier) -> Unit =
        { _, modifier -> LibraryArtworkFallback(Icons.Filled.Mic, modifier) }
}
