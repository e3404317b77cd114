package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.Album
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors

// Lazy-list item: an album tile, an optional marker in its corner and an optional caption below it.
class AlbumItemContent(private val albums: List<Album>, private val labels: Map<String, String>, private val colors: DesktopColors, private val titleOf: (Album) -> String, private val onAlbumClick: (String) -> Unit, private val onAlbumLongClick: (String) -> Unit, private val onAlbumDetails: ((String) -> Unit)?, private val onAlbumTap: (String) -> Unit, private val onMoreClick: (String?) -> Unit, private val isFavorite: (String) -> Boolean) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within albums; a wrong index throws IndexOutOfBoundsException.
        val album = albums[index]
        // Null when labels has no entry for this album id, and then no caption is drawn.
        val subtitle = labels[album.id]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(contentAlignment = Alignment.TopStart) {
                // onDetails stays null when onAlbumDetails is null; otherwise it is wrapped to
                // bind this album's id. onTap and onMoreClick are passed through unbound.
                homeAlbumTile(album = album, title = titleOf(album), onClick = { onAlbumClick(album.id) }, onLongClick = { onAlbumLongClick(album.id) }, onDetails = onAlbumDetails?.let({ { it(album.id) } }), onTap = onAlbumTap, onMoreClick = onMoreClick, coverSide = homeCoverSide(tileSpacing), fonts = homeAlbumCaptionFonts())
                if (isFavorite(album.id)) {
                    // Declared after the tile in the Box, so the marker draws on top of it, pinned
                    // to the top-end corner.
                    NewAlbumDot(color = colors.accentSolid, modifier = Modifier.align(Alignment.TopEnd))
                }
            }
            if (subtitle != null) {
                val density = LocalTileScale.current
                // Width matches the cover side, so the one-line ellipsis cuts at the tile's edge.
                Text(text = subtitle, color = colors.accentSolid, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(homeCoverSide(tileSpacing)).padding(top = 2.dp), style = AppTypography.typography.subtitleStyle().copy(fontSize = density.scaledLabelSize(11f).sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}
