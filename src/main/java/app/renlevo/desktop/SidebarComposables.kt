/*
 * Supplies a sidebar list item slot that draws only an empty spacer Dimens.sm tall.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Sidebar composables. */
object SidebarComposables {

    @Composable
    fun sidebarItemContent(
        scope: LazyItemScope,
    ) {
        Box(Modifier.height(Dimens.sm))
    }
}
