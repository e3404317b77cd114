/*
 * Holds a composable body and composes it when content() runs.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

private class ContentWrapper(
    private val body: @Composable () -> Unit
) {
    @Composable
    fun content() {
        body()
    }
}
