/*
 * Holds a Box-scoped composable lambda that draws nothing inside its box.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object MixCoverComposables {
    val mixCoverContent: @Composable BoxScope.() -> Unit = {
    }
}
