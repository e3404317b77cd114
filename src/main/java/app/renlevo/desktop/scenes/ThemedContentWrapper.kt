/*
 * Holds a composable and draws it unchanged whenever render runs in composition.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

internal class ThemedContentWrapper(
    private val content: @Composable () -> Unit,
) {
    @Composable
    fun render() {
        content()
    }
}
