/*
 * Holds one Column-scoped composable lambda whose body emits nothing when it is invoked.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object HoverLiftComposables {
    val hoverLiftContent: @Composable ColumnScope.() -> Unit = {
    }
}
