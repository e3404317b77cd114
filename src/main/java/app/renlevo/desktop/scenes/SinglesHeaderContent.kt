/*
 * Wraps a composable lambda so it can be rendered through renderContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

internal class SinglesHeaderContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    fun renderContent() { content() }
}
