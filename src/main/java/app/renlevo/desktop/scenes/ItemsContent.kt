/*
 * Adds one shelf tile per OfflineHomeGroup to a lazy list, each tile wrapped in a desktop context
 * menu. The Open and Play callbacks are bound to the tile's group and passed both to the menu and
 * to HomeSearchCardFrame, so a null callback removes that action from both. The cover comes from
 * loadCover through coverKey, with a tinted placeholder icon when no bitmap comes back. The title
 * and subtitle are each one line, cut with an ellipsis.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.albumNameTitle

/** Shelf tiles, each with an Open/Play context menu. */
internal fun LazyListScope.itemsContent(
    groups: List<OfflineHomeGroup>,
    onOpen: ((OfflineHomeGroup) -> Unit)?,
    onPlay: ((OfflineHomeGroup) -> Unit)?,
    colors: DesktopColors,
    loadCover: @Composable (String?) -> ImageBitmap?,
    placeholder: ImageVector,
    coverKey: ((String) -> String)?,
    showAlbumName: Boolean,
) {
    // Tiles follow the order of groups. The base size is read inside each tile, and
    // homeCoverSide(base) sets both the tile width and the square cover.
    items(groups) { item ->
        val base = offlineHomeBaseSize()
        ContextMenuArea(
            items = { buildList {
                // Null callbacks are left out, so Open always comes before Play. When both are
                // null the menu list is empty.
                if (onOpen != null) add(ContextMenuItem("Open") { onOpen(item) })
                if (onPlay != null) add(ContextMenuItem("Play") { onPlay(item) })
            } },
        ) {
        // Each callback is wrapped to capture this tile's item, and a null callback stays null.
        HomeSearchCardFrame(
            modifier = Modifier.width(homeCoverSide(base)),
            coverModifier = Modifier.size(homeCoverSide(base)),
            backgroundColor = colors.elevated,
            onOpen = onOpen?.let { cb -> { cb(item) } },
            onPlay = onPlay?.let { cb -> { cb(item) } },
            coverContent = {
                // Without a key mapper no cover is requested.
                val coverBitmap = loadCover(item.coverArtId?.let { coverKey?.invoke(it) })
                if (coverBitmap != null) {
                    // Crop fills the square cover and trims any overflow.
                    Image(coverBitmap, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // The icon is 30% of the cover side, so a 200.dp cover gives a 60.dp icon.
                    Icon(placeholder, null,
                        Modifier.align(Alignment.Center).size(homeCoverSide(base) * 0.3f),
                        tint = colors.textTertiary)
                }
            },
            titleContent = {
                val titleStyle = homeTitleStyle(AppTypography.titleMedium)
                Text(
                    text = albumNameTitle(item.title, colors.textPrimary, titleStyle.fontSize, showAlbumName && !item.isSong),
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = titleStyle,
                )
                if (item.subtitle.isNotEmpty()) {
                    // Tiles with an empty subtitle show only the title row.
                    Text(item.subtitle, color = colors.textSecondary,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = homeSubtitleStyle(AppTypography.bodySmall))
                }
            },
        )
        }
    }
}
