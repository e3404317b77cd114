/*
 * Holds a composable lambda and calls it from inside wrapContent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

private class SearchContentWrapper(private val content: @Composable () -> Unit) {
    @Composable
    fun wrapContent() {
        content()
    }
}
