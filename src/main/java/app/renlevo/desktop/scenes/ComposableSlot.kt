/*
 * Wraps a composable lambda so render can emit it later.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

class ComposableSlot(private val content: @Composable () -> Unit) {
    @Composable fun render() = content()
}
