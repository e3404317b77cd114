/*
 * Provides a lazy-list item lambda that adds a vertical Spacer sized by lineSpacing, which puts a
 * gap between neighbouring rows.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object LyricsPanelComposables {
    val spacerItemContent: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(lineSpacing))
    }
}
