/*
 * Renders one artist card in a lazy grid. It looks up the artist at the given index and hands it
 * to ArtistCardContent inside macGridTileCell, together with the shared artwork slot, both
 * callbacks, the selected ids and the colors. An index outside artists makes List.get throw.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Artist
import app.renlevo.desktop.DesktopColors

class ArtistGridItems(
    private val artists: List<Artist>,
    private val artworkSlot: @Composable (String, Modifier) -> Unit,
    private val onOpen: (Artist) -> Unit,
    private val onFavorite: (Artist) -> Unit,
    private val selectedIds: Set<String>,
    private val colors: DesktopColors,
) {
    @Composable
    fun renderArtistGridItem(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val artist = artists[i]
        macGridTileCell { ArtistCardContent(artist, artworkSlot, onOpen, onFavorite, selectedIds, colors) }
    }
}
