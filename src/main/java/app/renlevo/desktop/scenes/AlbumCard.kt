/*
 * Adds the recent-searches block to a lazy grid as two keyed items, a header followed by a card,
 * and holds the spacing and size values for it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Dimens

object AlbumCard {
    private val ItemGap = Dimens.SpacingLg
    private val CardHeight = 110.dp
    private val ChipPadding = 12.dp

    // Adds the recent searches header and card to the grid.
    private fun addRecents(
        scope: LazyGridScope,
        recents: List<String>,
        onItemClick: (String) -> Unit,
        onItemRemove: (String) -> Unit,
        onClearAll: () -> Unit,
    ) {
        // Both keys are fixed strings, so this may run only once per grid content, because Compose
        // lazy grids reject duplicate keys; the keys also keep each item's state across
        // recompositions.
        scope.item(key = "recents-header", span = ::fullSpan) {
            RecentSearchesSection(onClear = onClearAll, scope = this)
        }
        scope.item(key = "recents-card", span = ::maxLineSpan) {
            recentsSection(recents, onItemClick, onItemRemove, this)
        }
    }

}
