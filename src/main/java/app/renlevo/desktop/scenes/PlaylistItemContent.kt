package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.DesktopColors

/**
 * Renders one playlist as a card with cover and text slots.
 */
internal class PlaylistItemContent(private val colors: DesktopColors, private val onClickCallback: Function1<Playlist, Unit>?, private val onTapCallback: Function1<Playlist, Unit>?, private val onSelectCallback: Function1<Playlist, Unit>?, private val playlist: Playlist, private val name: String, private val selected: Boolean, private val formatName: Function1<String, String>?) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // The same cover side sets both the card width and the cover size, so the card is exactly
        // as wide as its square cover.
        val w = HomeTileSizing.homeCoverSide(RowPadding, composer, 6)
        val side = HomeTileSizing.homeCoverSide(RowPadding, composer, 6)
        // Each callback, when present, is bound to this playlist and remembered
        val onClick = onClickCallback?.let { handler ->
            remember(handler, playlist, {
                // Keyed on handler and playlist, so a new action is built only when either
                // changes.
                PlaylistClickAction(handler, playlist)
            }, composer, 0)
        }
        val onTap = onTapCallback?.let { handler ->
            remember(handler, playlist, {
                PlaylistTapAction(handler, playlist)
            }, composer, 0)
        }
        val onSelect = onSelectCallback?.let { handler ->
            remember(handler, playlist, {
                PlaylistSelectAction(handler, playlist)
            }, composer, 0)
        }
        // A missing callback arrives here as null rather than as a no-op action.
        HoverLiftCard(
            Modifier.width(w),
            0.0f,
            onClick,
            onTap,
            onSelect,
            false,
            Modifier.size(side),
            colors.elevated,
            false,
            rememberComposableLambda(
                -1454437196,
                true,
                drawPlaylistCover(playlist, name, colors, selected, formatName),
                composer,
                54,
            ),
            rememberComposableLambda(
                -328207653,
                true,
                drawPlaylistText(colors, name, playlist),
                composer,
                54,
            ),
            composer,
            805306368,
            6,
            290,
        )
    }
}
