package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.tileClickable

/**
 * An artist's page: the name over Play All, Shuffle and All Songs, the popular songs, the
 * artist's albums, the albums it appears on, and similar artists of the library.
 * Null lists are still loading.
 */
@Composable
fun ArtistPage(
    artist: Artist,
    albums: List<Album>?,
    appearsOn: List<Album>,
    popular: List<Track>,
    similar: List<Artist>,
    onPlayAll: () -> Unit,
    onShuffle: () -> Unit,
    onAllSongs: () -> Unit,
    onAppearsOnSongs: () -> Unit,
    onPlayPopular: (List<Track>, Int) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onArtistClick: (Artist) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    /** The Pin to Home button's label and action; none without it. */
    pin: Pair<String, () -> Unit>? = null,
    artwork: (@Composable (String?, Modifier) -> Unit)? = null,
    /** Lines about the artist from outside services, under its name; none while blank. */
    about: String? = null,
    /** The Filled artwork treatment: the artist's picture fills the top of the page, with the name on it. */
    filled: Boolean = false,
    /** The popular songs' stars, queue and plays. */
    mixer: MixResolver? = null,
    /** Correct Name… and its undo: a button each. */
    nameActions: List<Pair<String, () -> Unit>> = emptyList(),
    /** Where the similar artists come from (Last.fm, the server). */
    similarSource: String? = null,
    /** The albums' order, and what a press on it does. */
    albumSort: Pair<String, () -> Unit>? = null,
    /** A popular song's own menu (its click playing the songs from it), while no selection of two or more holds it. */
    songMenu: (Track, () -> Unit) -> List<MenuEntry> = { track, _ -> buildTrackMenu(listOf(track)) },
    /** The song the player plays: its popular row shows the play mark. */
    currentTrackId: String? = null,
    /** Whether Play All, Shuffle and All Songs have songs to act on (an artist of no album of its own may have some). */
    hasSongs: Boolean = !albums.isNullOrEmpty(),
) {
    val colors = DesktopThemeColors.colors
    val popularSelection = rememberSongListSelection<String>(popular)
    LazyVerticalGrid(
        columns = densityAdaptiveCells(AlbumsScene.smallSpacing, AlbumsScene.mediumSpacing),
        modifier = Modifier.fillMaxSize().background(colors.canvas),
        contentPadding = PaddingValues(Dimens.medium),
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
        verticalArrangement = Arrangement.spacedBy(Dimens.medium),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            val head: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
                Text(artist.name, style = AppTypography.titleLarge, color = colors.textPrimary)
                if (!about.isNullOrBlank()) Text(about, style = AppTypography.body, color = colors.textSecondary, maxLines = 6)
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                    primaryButton("Play All", onPlayAll, enabled = hasSongs)
                    primaryButton("Shuffle", onShuffle, enabled = hasSongs, primary = false)
                    primaryButton("All Songs", onAllSongs, enabled = hasSongs, primary = false)
                    primaryButton(if (isFavorite) "Unfavorite" else "Favorite", onToggleFavorite, primary = false)
                    pin?.let { (label, onPin) -> primaryButton(label, onPin, primary = false) }
                    nameActions.forEach { (label, action) -> primaryButton(label, action, primary = false) }
                }
            } }
            if (filled && artwork != null && artist.coverArtId != null) FilledHero(maxHeight = 320.dp, backdrop = { modifier -> artwork(artist.coverArtId, modifier) }) {
                androidx.compose.foundation.layout.Box(Modifier.padding(Dimens.medium)) { head() }
            } else head()
        }
        if (popular.isNotEmpty()) {
            header("Popular")
            // The artist song items (TrackGridItemThird): the star, the queue mark, the plays, Play Next;
            // a song's menu acts on the selection that holds it, else it is the song's own ([songMenu]).
            val shown = popular.take(5)
            val rows = TrackGridItemThird(shown, { _, index -> onPlayPopular(popular, index) }, shown, popularSelection, songMenu,
                { id, modifier -> artwork?.invoke(id, modifier) }, mixer ?: MixResolver(FavoriteIds.Empty, null, emptySet(), null, emptyMap()), null)
            items(shown.size, key = { "popular-${shown[it].id}" }, span = { GridItemSpan(maxLineSpan) }) {
                CompositionLocalProvider(LocalCurrentTrackId provides currentTrackId) { rows.renderItem(this, it) }
            }
        }
        // An artist found only on others' albums has none of its own: no Albums heading then.
        if (albums?.isEmpty() != true) header("Albums", albumSort?.first, albumSort?.second ?: {})
        if (albums == null) {
            item(span = { GridItemSpan(maxLineSpan) }) { LoadingSpinner() }
        } else {
            val cells = albumCells(albums, onAlbumClick, onAlbumPlay, onArtistClick, artwork)
            items(albums.size, key = { "album-${albums[it].id}" }) { cells.renderItem(this, it) }
        }
        if (appearsOn.isNotEmpty()) {
            header("Appears On", "Songs", onAppearsOnSongs)
            val cells = albumCells(appearsOn, onAlbumClick, onAlbumPlay, onArtistClick, artwork)
            items(appearsOn.size, key = { "appears-${appearsOn[it].id}" }) { cells.renderItem(this, it) }
        }
        if (similar.isNotEmpty()) {
            header(listOfNotNull("Similar Artists", similarSource).joinToString(" · "))
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                    similar.take(8).forEach { other -> primaryButton(other.name, { onArtistClick(other) }, primary = false) }
                }
            }
        }
    }
}

/**
 * The album cells ([AlbumGridItemContent] over [AlbumItemContent]): a click opens the album, its
 * menu plays it, opens it (More) or shows its artist.
 */
private fun albumCells(
    albums: List<Album>, onAlbumClick: (Album) -> Unit, onAlbumPlay: (Album) -> Unit, onArtistClick: (Artist) -> Unit,
    artwork: (@Composable (String?, Modifier) -> Unit)?,
) = AlbumGridItemContent(albums, null, onAlbumClick, onAlbumPlay, onAlbumClick, { id, modifier -> artwork?.invoke(id, modifier) },
    { id -> onArtistClick(Artist(id, albums.firstOrNull { it.artistId == id }?.artist.orEmpty())) })

private fun LazyGridScope.header(title: String, action: String? = null, onAction: () -> Unit = {}) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        val colors = DesktopThemeColors.colors
        Row(Modifier.fillMaxWidth().padding(top = Dimens.medium), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, style = AppTypography.titleMedium, color = colors.textPrimary)
            if (action != null) Text(action, style = AppTypography.bodySmall, color = colors.accentSolid, modifier = Modifier.tileClickable(onAction))
        }
    }
}
