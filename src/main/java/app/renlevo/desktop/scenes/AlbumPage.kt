package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton

/**
 * An album's page: the cover, the name, its credited artists ([AlbumHeaderCreditFlow]; each a link with an id), the
 * year and the running time over Play, Shuffle and Add to Queue, then its songs in the songs table.
 */
@Composable
fun AlbumPage(
    album: Album,
    tracks: List<Track>?,
    error: String?,
    onPlay: (List<Track>, Int) -> Unit,
    onShuffle: (List<Track>) -> Unit,
    onAddToQueue: (List<Track>) -> Unit,
    onPlayNext: (List<Track>) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    /** The Pin to Home button's label and action; none without it. */
    pin: Pair<String, () -> Unit>? = null,
    /** Download: the album's songs go to the downloads; none without it. */
    onDownload: (() -> Unit)? = null,
    onSendToRockbox: (() -> Unit)? = null,
    onArtistClick: ((artistId: String) -> Unit)?,
    artwork: @Composable (String?, Modifier) -> Unit = { _, _ -> },
    /** The genre the album was opened from, with its Show Only and Show Full Album toggle; none without it. */
    genreFilter: GenreFilterStrip? = null,
    /** The Filled artwork treatment: the cover fills the top of the page, with the name on it. */
    filled: Boolean = false,
    /** Below the songs: Last.fm's similar songs and their albums, those the library holds. */
    similar: (@Composable () -> Unit)? = null,
    /** The album's custom tags as the server reads them from its files, a line each. */
    customTags: List<app.renlevo.android.model.NavidromeCustomTag> = emptyList(),
    /** Where the flames' popular songs come from, named under the facts; none while no song has one. */
    popularSource: app.renlevo.android.model.PopularTrackSource? = null,
    /** The rest of the songs table's menu, as the Songs page hands it: Add to Playlist, Rate and Show Artist. */
    onAddToPlaylist: ((List<Track>, String) -> Unit)? = null,
    onRate: ((List<Track>, Int, (List<Track>) -> List<Track>) -> Unit)? = null,
    onShowArtist: ((Track) -> Unit)? = null,
) {
    val colors = DesktopThemeColors.colors
    val state = remember(album.id) { SongsTableState() }
    Column(Modifier.fillMaxSize().background(colors.canvas).padding(Dimens.medium)) {
        val header: @Composable () -> Unit = { Row(horizontalArrangement = Arrangement.spacedBy(Dimens.large), verticalAlignment = Alignment.Bottom) {
            if (!filled) Box(Modifier.size(160.dp).clip(RoundedCornerShape(AppShapes.medium)).background(colors.elevated)) {
                artwork(album.coverArtId, Modifier.fillMaxSize())
            }
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.xSmall)) {
                Text(album.name, style = AppTypography.titleLarge, color = colors.textPrimary)
                AlbumHeaderCreditFlow(album.creditLine, count = null, onArtistClick = { onArtistClick?.invoke(it) })
                val songs = tracks.orEmpty()
                val minutes = songs.sumOf { it.duration ?: 0 } / 60
                val facts = listOfNotNull(
                    album.year?.toString(),
                    if (tracks != null) (if (songs.size == 1) "1 song" else "${songs.size} songs") else null,
                    if (minutes > 0) "$minutes min" else null,
                )
                Text(facts.joinToString(" · "), style = AppTypography.bodySmall, color = colors.textTertiary)
                popularSource?.let { Text("Popular songs from ${PopularTrackSourceLabelRef(it)}", style = AppTypography.bodySmall, color = colors.textTertiary) }
                customTags.forEach { Text("${it.name}: ${it.values.joinToString(", ")}", style = AppTypography.bodySmall, color = colors.textTertiary) }
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small), modifier = Modifier.padding(top = Dimens.small)
                    .horizontalScroll(androidx.compose.foundation.rememberScrollState())) {
                    primaryButton("Play", { onPlay(songs, 0) }, enabled = songs.isNotEmpty())
                    primaryButton("Shuffle", { onShuffle(songs) }, enabled = songs.isNotEmpty(), primary = false)
                    primaryButton("Play Next", { onPlayNext(songs) }, enabled = songs.isNotEmpty(), primary = false)
                    primaryButton("Add to Queue", { onAddToQueue(songs) }, enabled = songs.isNotEmpty(), primary = false)
                    primaryButton(if (isFavorite) "Unfavorite" else "Favorite", onToggleFavorite, primary = false)
                    pin?.let { (label, onPin) -> primaryButton(label, onPin, primary = false) }
                    onDownload?.let { primaryButton("Download", it, enabled = songs.isNotEmpty(), primary = false) }
                    onSendToRockbox?.let { primaryButton(RockboxTracks.buildSendLabel(null), it, enabled = songs.isNotEmpty(), primary = false) }
                }
            }
        } }
        if (filled) FilledHero(maxHeight = 320.dp, backdrop = { modifier -> artwork(album.coverArtId, modifier) }) {
            Box(Modifier.padding(Dimens.medium)) { header() }
        } else header()
        genreFilter?.let { GenreFilterBar(it, Modifier.padding(top = Dimens.medium)) }
        Box(Modifier.fillMaxWidth().weight(1f).padding(top = Dimens.large)) {
            when {
                tracks != null -> SongsTable(
                    songs = tracks,
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    onPlay = onPlay,
                    onDeleteRequest = {},
                    onPlayNext = onPlayNext,
                    onAddToQueue = onAddToQueue,
                    onAddToPlaylist = onAddToPlaylist,
                    onRate = onRate,
                    onShowArtist = onShowArtist,
                )
                error != null -> Text(error, color = colors.textSecondary, style = AppTypography.bodyMedium)
                else -> CircularProgressIndicator(color = colors.accentSolid, modifier = Modifier.align(Alignment.Center))
            }
        }
        similar?.invoke()
    }
}
