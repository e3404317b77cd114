package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.tileClickable

/**
 * My Playlist Rows on Home: one shelf per row the listener made, its playlists (at most 20, a
 * shuffled row in the order of [shuffleSeed]); a row with no playlist in it stays hidden. A click
 * on a row's name opens the whole row ([onOpenRow]).
 */
@Composable
fun CustomHomeRows(
    rows: List<CustomHomeRow>,
    playlists: List<Playlist>,
    username: String?,
    shuffleSeed: Long,
    artwork: @Composable (String, Modifier) -> Unit,
    onOpenRow: (CustomHomeRow) -> Unit,
    onOpen: (Playlist) -> Unit,
    onPlay: (Playlist, Boolean) -> Unit,
) {
    val colors = DesktopThemeColors.colors
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.large)) {
        for (row in rows) {
            val list = CustomHomeRowUtils.limitRows(row, playlists, username, shuffleSeed)
            if (list.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                Text(row.name, style = AppTypography.titleMedium, color = colors.textPrimary, modifier = Modifier.tileClickable { onOpenRow(row) })
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) {
                    items(list, key = { it.id }) { playlist ->
                        Column(Modifier.width(homeCoverSide(160.dp))) {
                            PlaylistTile(playlist, playlist.name, selected = false, onClick = { onOpen(playlist) },
                                onPlay = { onPlay(playlist, false) }, onShuffle = { onPlay(playlist, true) }, artwork = artwork)
                        }
                    }
                }
            }
        }
    }
}
