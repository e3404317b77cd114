/*
 * Draws one playlist as a hover card whose cover and text slots are filled by separate content
 * classes. Each optional callback becomes an action bound to this playlist, or stays null when
 * absent. Card width and cover side both come from one sizing call.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

/** The width a playlist card is drawn at before the tile size scales it. */
private val RowPadding: Dp = Dimens.AlbumArtSize

internal class PlaylistItemContent(private val colors: DesktopColors, private val onClickCallback: Function1<Playlist, Unit>?, private val onTapCallback: Function1<Playlist, Unit>?, private val onSelectCallback: Function1<Playlist, Unit>?, private val playlist: Playlist, private val name: String, private val selected: Boolean, private val formatName: Function1<String, String>?) {

    @Composable
    fun draw() {
        val w = homeCoverSide(RowPadding)
        val side = homeCoverSide(RowPadding)
        // Each callback, when present, is bound to this playlist and remembered
        val onClick = onClickCallback?.let { handler ->
            remember(handler, playlist) { PlaylistClickAction(handler, playlist) }
        }
        // Keyed on handler and playlist, so a new handler or a different playlist yields a new
        // action instance.
        val onTap = onTapCallback?.let { handler ->
            remember(handler, playlist) { PlaylistTapAction(handler, playlist) }
        }
        val onSelect = onSelectCallback?.let { handler ->
            remember(handler, playlist) { PlaylistSelectAction(handler, playlist) }
        }
        // Arguments are passed by position, so the 0.dp, both false flags and Modifier.size(side)
        // depend on HoverLiftCard's parameter order; reordering either side silently shifts their
        // meaning.
        HoverLiftCard(
            Modifier.width(w),
            0.dp,
            onClick,
            onTap,
            onSelect,
            false,
            Modifier.size(side),
            colors.elevated,
            false,
            { with(PlaylistCoverContent(playlist, name, colors, selected, formatName)) { drawPlaylistCover() } },
            { with(PlaylistTextContent(colors, name, playlist)) { drawPlaylistText() } },
        )
    }
}
