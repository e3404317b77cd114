/*
 * Renders the Favorites screen as one lazy grid whose first item is a header and whose remaining
 * items depend on the chosen tab: artist cards, album cells or full-width song rows. Search
 * results come in and are optionally cut down to what the loved tracks reference. They are then
 * sorted by the active sort for each facet, and songs are further filtered by the chip set before
 * reaching the rows and the play buttons. The tab, the chip set, the save-dialog message and any
 * sort the caller does not hoist live in remembered state inside FavoritesScene, so they survive
 * recomposition but are lost when the scene leaves composition. The private helpers keep no state
 * apart from the chip row's scroll position and read everything else from their parameters.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.FavouriteChipOptions
import app.renlevo.android.model.FavouriteChipSet
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SmartPlaylistBuilder
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.DesktopTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.desktopClickable
import app.renlevo.desktop.clickWithKeys
import androidx.compose.foundation.layout.aspectRatio

import java.util.Locale
import java.util.UUID

/**
 * The Favorites tab: a header with the artist / album / song tabs and their sort menus,
 * followed by a grid of the selected facet. The songs tab also shows a chip row that
 * filters the songs and can save the current chips as a smart playlist.
 *
 * The sort values and their change callbacks may be hoisted; when they are null the
 * scene keeps its own state.
 */
@Composable
fun FavoritesScene(
    state: LazyGridState = rememberLazyGridState(),
    results: SearchResults?,
    loading: Boolean,
    error: String?,
    onArtistClick: (Artist) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onArtistPlay: (Artist) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onPlayTracks: (Int, List<Track>) -> Unit,
    onShuffleTracks: (List<Track>) -> Unit,
    onRetry: (() -> Unit)? = null,
    coverArt: (@Composable (String, Modifier) -> Unit)? = null,
    modifier: Modifier = Modifier,
    songSort: TrackSort? = null,
    onSongSortChange: ((TrackSort) -> Unit)? = null,
    artistSort: ArtistSort? = null,
    onArtistSortChange: ((ArtistSort) -> Unit)? = null,
    albumSort: AlbumSort? = null,
    onAlbumSortChange: ((AlbumSort) -> Unit)? = null,
    onGenreClick: ((String) -> Unit)? = null,
    onlyLoved: Boolean = false,
    lovedTracks: List<Track> = emptyList(),
    nowPlayingId: String? = null,
    isPlaying: Boolean = false,
    favoriteIds: FavoriteIds = FavoriteIds.Empty,
    onFavorite: ((Track) -> Unit)? = null,
    downloadProgress: Map<String, Int> = emptyMap(),
    onRate: ((Track, Int) -> Unit)? = null,
    onPlaySelection: ((List<Track>, Int) -> Unit)? = null,
    onPlayNext: ((Track) -> Unit)? = null,
    onAddToQueue: ((Track) -> Unit)? = null,
    onAddToPlaylist: ((Track) -> Unit)? = null,
    onGoToArtist: ((Track) -> Unit)? = null,
    onGoToAlbum: ((Track) -> Unit)? = null,
    onStartRadio: ((Track) -> Unit)? = null,
    onDownload: ((Track) -> Unit)? = null,
    onRemoveDownload: ((Track) -> Unit)? = null,
    onShowInfo: ((Track) -> Unit)? = null,
    onCopyLink: ((Track) -> Unit)? = null,
    onShare: ((Track) -> Unit)? = null,
    onHide: ((Track) -> Unit)? = null,
    onRemoveFromFavorites: ((Track) -> Unit)? = null,
    onEditTags: ((Track) -> Unit)? = null,
    onSearch: ((String) -> Unit)? = null,
    downloadedIds: Set<String> = emptySet(),
    onSaveSmartPlaylist: ((SmartPlaylist) -> Unit)? = null,
    /** The Albums grid's cells ([albumGridItem]) with the album's full menu, where the window hands them in. */
    albumCells: (androidx.compose.foundation.lazy.grid.LazyGridScope.(List<Album>) -> Unit)? = null,
) {
    // Read once here and passed down to the artist cards, which take the colors as a parameter
    // instead of looking them up.
    val colors = DesktopThemeColors.getColors()
    // One selection object is handed to every song row; each row's Play entry resolves it through
    // selectedTracksFor and plays the chosen tracks when there are any.
    val selection = rememberSongListSelection<String>()
    // The tab is held only here and is not hoisted, so it starts on artists each time the scene
    // enters composition.
    var selectedTab by remember { mutableStateOf(FavoritesCategory.ARTISTS) }

    // Each facet's sort follows the same pattern: a caller-supplied value wins, otherwise the
    // local state is read. The remembered fallback lambda keeps one identity across
    // recompositions, so the dropdown is not handed a new callback every time.
    var localArtistSort by remember { mutableStateOf(ArtistSort.ALPHABETICAL) }
    val effectiveArtistSort = artistSort ?: localArtistSort
    val effectiveOnArtistSortChange = onArtistSortChange ?: remember { { sort: ArtistSort -> localArtistSort = sort } }

    // Albums default to YEAR order and songs to DEFAULT_ORDER when the caller hoists neither.
    var localAlbumSort by remember { mutableStateOf(AlbumSort.YEAR) }
    val effectiveAlbumSort = albumSort ?: localAlbumSort
    val effectiveOnAlbumSortChange = onAlbumSortChange ?: remember { { sort: AlbumSort -> localAlbumSort = sort } }

    var localSongSort by remember { mutableStateOf(TrackSort.DEFAULT_ORDER) }
    val effectiveSongSort = songSort ?: localSongSort
    val effectiveOnSongSortChange = onSongSortChange ?: remember { { sort: TrackSort -> localSongSort = sort } }

    // When restricted to loved tracks, keep only the artists, albums and tracks they reference.
    val scoped = remember(results, onlyLoved, lovedTracks) {
        // A null result becomes a default-constructed SearchResults, so the sorts and filters
        // below never deal with null.
        val base = results ?: SearchResults()
        // When onlyLoved is off the results pass through untouched; either way the block reruns
        // only when results, onlyLoved or lovedTracks change.
        if (!onlyLoved) {
            base
        } else {
            val lovedTrackIds = lovedTracks.map { it.id }.toSet()
            // Albums match by the loved tracks' albumId values; a track without an albumId
            // contributes no album.
            val lovedAlbumIds = lovedTracks.mapNotNull { it.albumId }.toSet()
            // Artist keys mix ids and names, and an artist is kept when either its id or its name
            // is among them. Example: a loved track with artist "Nova" and no artistId still keeps
            // an artist named Nova, whatever that artist's id is.
            val lovedArtistKeys = lovedTracks.flatMap {
                listOfNotNull(it.artistId, it.albumArtistId, it.artist, it.albumArtist)
            }.toSet()
            SearchResults(
                base.artists.filter { it.id in lovedArtistKeys || it.name in lovedArtistKeys },
                base.albums.filter { it.id in lovedAlbumIds },
                base.tracks.filter { it.id in lovedTrackIds },
            )
        }
    }
    // Each sorted list is keyed on the scoped results and its own sort only, so changing the album
    // sort does not re-sort artists or tracks.
    val sortedArtists = remember(scoped, effectiveArtistSort) { effectiveArtistSort.sortArtists(scoped.artists) }
    // Built from lovedTracks even when onlyLoved is off, so artist cards show the loved heart in
    // the full favorites list too; an artist counts as loved by the same id-or-name rule as the
    // scoping above.
    val lovedArtistKeys = remember(lovedTracks) {
        lovedTracks.flatMap { listOfNotNull(it.artistId, it.albumArtistId, it.artist, it.albumArtist) }.toSet()
    }
    val sortedAlbums = remember(scoped, effectiveAlbumSort) { effectiveAlbumSort.sortAlbums(scoped.albums) }
    val sortedTracks = remember(scoped, effectiveSongSort) { effectiveSongSort.sortTracks(scoped.tracks) }

    // The chip set lives at scene level, so chosen chips survive switching between tabs and back.
    var chips by remember { mutableStateOf(FavouriteChipSet()) }
    // A non-null message opens the save confirmation dialog; both dismissing it and pressing OK
    // set it back to null.
    var savedMessage by remember { mutableStateOf<String?>(null) }
    // Feeds the song rows, the shown count and every play and shuffle action, so those act on what
    // is displayed. It also reruns when downloadedIds change, which the Downloaded chip depends
    // on.
    val filteredTracks = remember(sortedTracks, chips, downloadedIds) {
        SmartPlaylistBuilder.filterTracks(chips, sortedTracks, downloadedIds)
    }
    // Built from all scoped tracks rather than the filtered ones, so turning a chip on does not
    // make the other chips vanish.
    val chipOptions = remember(scoped) { FavouriteChipOptions.from(scoped.tracks) }

    savedMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { savedMessage = null },
            confirmButton = {
                TextButton(onClick = { savedMessage = null }) { Text("OK") }
            },
            title = { Text("Smart Playlist saved") },
            text = { Text(message) },
        )
    }

    // All tabs share one grid and one scroll state. The songs tab spans each row across every
    // column, with narrower side padding and 2dp gaps between rows, while the card tabs use the
    // larger spacing.
    LazyVerticalGrid(
        columns = rememberCardGridCells(MinCardWidth, MaxCardWidth),
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas),
        state = state,
        contentPadding = PaddingValues(
            start = if (selectedTab == FavoritesCategory.SONGS) Dimens.spaceMd else Dimens.spaceLg,
            top = Dimens.spaceLg,
            end = if (selectedTab == FavoritesCategory.SONGS) Dimens.spaceMd else Dimens.spaceLg,
            bottom = Dimens.spaceXxl,
        ),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
        verticalArrangement = Arrangement.spacedBy(
            if (selectedTab == FavoritesCategory.SONGS) 2.dp else Dimens.spaceMd,
        ),
    ) {
        // Spanning the full line keeps the header above the cards however many columns fit.
        item(key = "favorites-header", span = { GridItemSpan(maxLineSpan) }) {
            // Play All and Shuffle All always use the chip-filtered songs, whichever tab is open.
            FavoritesHeader(
                tab = selectedTab,
                onTabChange = { selectedTab = it },
                artistSort = effectiveArtistSort,
                onArtistSortChange = effectiveOnArtistSortChange,
                albumSort = effectiveAlbumSort,
                onAlbumSortChange = effectiveOnAlbumSortChange,
                songSort = effectiveSongSort,
                onSongSortChange = effectiveOnSongSortChange,
                tracks = filteredTracks,
                onPlayAll = { onPlayTracks(0, filteredTracks) },
                onShuffleAll = { onShuffleTracks(filteredTracks) },
            )
        }
        // An error takes precedence over everything else. The loading skeleton appears only when
        // no results have arrived yet, so a reload that already has earlier results keeps showing
        // them. Example: loading true with results present falls through to the tab content.
        if (error != null) {
            addGridItem("favorites-error") {
                // The retry label is passed only when onRetry exists, so the message never offers
                // a button with no handler.
                showStateMessage(
                    Icons.Filled.CloudOff,
                    "Couldn't load favorites",
                    error,
                    EmptyStateTopPadding,
                    if (onRetry != null) "Try again" else null,
                    onRetry,
                )
            }
        } else if (loading && results == null) {
            addGridItem("favorites-loading") {
                // The skeleton matches the tab's layout: a track list for songs, tiles for artists
                // and albums.
                if (selectedTab == FavoritesCategory.SONGS) TrackListSkeleton() else TileGridSkeleton()
            }
        } else {
            when (selectedTab) {
                FavoritesCategory.ARTISTS -> {
                    if (sortedArtists.isEmpty()) {
                        emptyTab(FavoritesCategory.ARTISTS)
                    } else {
                        // Lazy grid keys must be unique within the grid, so each artist id is
                        // expected once in the list; the prefix keeps artist keys apart from album
                        // and track keys.
                        items(sortedArtists, key = { "fav-artist-${it.id}" }) { artist ->
                            FavoriteArtistCard(
                                artist = artist,
                                coverArt = coverArt,
                                onClick = { onArtistClick(artist) },
                                onPlay = { onArtistPlay(artist) },
                                loved = artist.id in lovedArtistKeys || artist.name in lovedArtistKeys,
                                colors = colors,
                            )
                        }
                    }
                }
                FavoritesCategory.ALBUMS -> {
                    if (sortedAlbums.isEmpty()) {
                        emptyTab(FavoritesCategory.ALBUMS)
                    } else {
                        // When the window supplies albumCells, they draw the sorted albums with
                        // their full menu. Otherwise each album gets a plain card wired to the
                        // same open and play callbacks.
                        if (albumCells != null) albumCells(sortedAlbums) else items(sortedAlbums, key = { "fav-album-${it.id}" }) { album ->
                            FavoriteAlbumCard(
                                album = album,
                                coverArt = coverArt,
                                onClick = { onAlbumClick(album) },
                                onPlay = { onAlbumPlay(album) },
                            )
                        }
                    }
                }
                FavoritesCategory.SONGS -> {
                    // Emptiness is judged on the tracks before chips are applied. When chips
                    // exclude every song, the chip row stays and a one-line notice is shown, so
                    // the filters can still be cleared.
                    if (sortedTracks.isEmpty()) {
                        emptyTab(FavoritesCategory.SONGS)
                    } else {
                        // The chip row is its own full-width item, placed between the header and
                        // the songs.
                        item(key = "fav-chips", span = { GridItemSpan(maxLineSpan) }) {
                            // Play and Shuffle here do nothing when the filtered list is empty;
                            // totalCount is the scoped track count before chips, so the row can
                            // report how many of them are shown.
                            FavouriteChipsRow(
                                chips = chips,
                                options = chipOptions,
                                totalCount = scoped.tracks.size,
                                shownCount = filteredTracks.size,
                                onChipsChange = { chips = it },
                                onPlay = { if (filteredTracks.isNotEmpty()) onPlayTracks(0, filteredTracks) },
                                onShuffle = { if (filteredTracks.isNotEmpty()) onShuffleTracks(filteredTracks) },
                                onSaveSmartPlaylist = onSaveSmartPlaylist?.let { save ->
                                    {
                                        // The name is described from the current chips with
                                        // Favorites as its base. Each save draws a fresh random
                                        // UUID, so saving the same chips twice yields two
                                        // definitions with distinct ids.
                                        val name = SmartPlaylistBuilder.describe(chips, "Favorites")
                                        val built = SmartPlaylistBuilder.buildSmartPlaylist(
                                            chips,
                                            name,
                                            UUID.randomUUID().toString(),
                                        )
                                        // The definition goes to the caller first; then the dialog
                                        // opens, reporting the name and whatever
                                        // buildSmartPlaylist returned in leftOut.
                                        save(built.definition)
                                        savedMessage = SmartPlaylistMessages.savedPlaylistMessage(name, built.leftOut)
                                    }
                                },
                            )
                        }
                        if (filteredTracks.isEmpty()) {
                            item(key = "fav-chips-none", span = { GridItemSpan(maxLineSpan) }) {
                                Text(
                                    "No favorite songs match these filters.",
                                    modifier = Modifier.padding(Dimens.spaceMd),
                                    color = colors.textSecondary,
                                    style = DesktopTypography.label,
                                )
                            }
                        }
                        // index is the position within the filtered list, and that same list is
                        // passed as tracks, so playing from a row starts at that row of what is
                        // shown.
                        itemsIndexed(
                            filteredTracks,
                            key = { _, track -> "fav-track-${track.id}" },
                            span = { _, _ -> GridItemSpan(maxLineSpan) },
                        ) { index, track ->
                            FavoriteSongRow(
                                track = track,
                                index = index,
                                selection = selection,
                                tracks = filteredTracks,
                                onPlaySelection = onPlaySelection,
                                onGenreClick = onGenreClick,
                                downloadedIds = downloadedIds,
                                favoriteIds = favoriteIds,
                                downloadProgress = downloadProgress,
                                onPlayTracks = onPlayTracks,
                                onPlayNext = onPlayNext,
                                onAddToQueue = onAddToQueue,
                                onAddToPlaylist = onAddToPlaylist,
                                onGoToArtist = onGoToArtist,
                                onGoToAlbum = onGoToAlbum,
                                onRemoveFromFavorites = onRemoveFromFavorites,
                                onStartRadio = onStartRadio,
                                onRate = onRate,
                                onDownload = onDownload,
                                onRemoveDownload = onRemoveDownload,
                                onShowInfo = onShowInfo,
                                onCopyLink = onCopyLink,
                                onShare = onShare,
                                onHide = onHide,
                                onSearch = onSearch,
                                onFavorite = onFavorite,
                                onEditTags = onEditTags,
                                nowPlayingId = nowPlayingId,
                                coverArt = coverArt,
                                isPlaying = isPlaying,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the chip toggles on one horizontally scrolling line and, once any chip is on, a second
 * line with the count and the play, shuffle, save and clear controls. Every chip builds a new set
 * by copy and hands it to onChipsChange; the row keeps no chip state of its own.
 */
@Composable
private fun FavouriteChipsRow(
    chips: FavouriteChipSet,
    options: FavouriteChipOptions,
    totalCount: Int,
    shownCount: Int,
    onChipsChange: (FavouriteChipSet) -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    onSaveSmartPlaylist: (() -> Unit)?,
) {
    val colors = DesktopThemeColors.getColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spaceXs),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
        ) {
            // Downloaded is always offered; the chips after it depend on what the scoped tracks
            // contain.
            FavouriteChip("Downloaded", chips.downloaded) {
                onChipsChange(chips.copy(downloaded = !chips.downloaded))
            }
            // Offered while the tracks include recent additions, and kept while it is on, so it
            // can still be switched off once none qualify.
            if (options.hasRecentlyAdded || chips.addedThisMonth) {
                FavouriteChip("Added this month", chips.addedThisMonth) {
                    onChipsChange(chips.copy(addedThisMonth = !chips.addedThisMonth))
                }
            }
            // Only one genre can be on: picking a genre replaces the previous one, and clicking
            // the chosen one clears it. Matching ignores case under Locale.ROOT, so a stored
            // "rock" marks the "Rock" chip as selected, and a null genre matches no chip.
            options.genres.forEach { genre ->
                val selected = chips.genre?.lowercase(Locale.ROOT) == genre.lowercase(Locale.ROOT)
                FavouriteChip(genre, selected) {
                    onChipsChange(chips.copy(genre = if (selected) null else genre))
                }
            }
            options.decades.forEach { decade ->
                val selected = chips.decade == decade
                // Decade chips are labelled with the short form of the decade's year range, while
                // selection compares the decade value itself.
                FavouriteChip(AlbumDecades.shortRangeLabel(AlbumDecades.yearRange(decade)), selected) {
                    onChipsChange(chips.copy(decade = if (selected) null else decade))
                }
            }
            // Moods follow the same single-choice, case-insensitive rule as genres.
            options.moods.forEach { mood ->
                val selected = chips.mood?.lowercase(Locale.ROOT) == mood.lowercase(Locale.ROOT)
                FavouriteChip(mood, selected) {
                    onChipsChange(chips.copy(mood = if (selected) null else mood))
                }
            }
        }
        // The action line appears only while some chip is on; with no chips, the header buttons
        // are the only play controls.
        if (!chips.isEmpty) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
            ) {
                // The weighted count text takes the spare width, pushing the icons and the save
                // label to the end of the line.
                Text(
                    SmartPlaylistMessages.songCountText(shownCount, totalCount),
                    modifier = Modifier.weight(1f),
                    color = colors.textSecondary,
                    style = DesktopTypography.caption,
                )
                // With no matching songs, the play and shuffle icons dim to 40 percent alpha and
                // their clicks do nothing, but they stay on screen.
                val canPlay = shownCount > 0
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Play",
                    tint = colors.accent.copy(alpha = if (canPlay) 1f else 0.4f),
                    modifier = Modifier
                        .size(18.dp)
                        .desktopClickable { if (canPlay) onPlay() },
                )
                Icon(
                    Icons.Filled.Shuffle,
                    contentDescription = "Shuffle",
                    tint = colors.accent.copy(alpha = if (canPlay) 1f else 0.4f),
                    modifier = Modifier
                        .size(18.dp)
                        .desktopClickable { if (canPlay) onShuffle() },
                )
                // The label is drawn even when no save handler was given; clicking it then has no
                // effect.
                Text(
                    "Save as Smart Playlist",
                    modifier = Modifier.desktopClickable { onSaveSmartPlaylist?.invoke() },
                    color = colors.accent,
                    softWrap = false,
                    maxLines = 1,
                    style = DesktopTypography.label.copy(fontWeight = FontWeight.SemiBold),
                )
                // Clear replaces the whole set with a new default FavouriteChipSet instead of
                // turning chips off one by one.
                Icon(
                    Icons.Filled.Cancel,
                    contentDescription = "Clear",
                    tint = colors.accent,
                    modifier = Modifier
                        .size(18.dp)
                        .desktopClickable { onChipsChange(FavouriteChipSet()) },
                )
            }
        }
    }
}

/**
 * RoundedCornerShape(50) rounds each corner by 50 percent of the size, giving pill ends. Clipping
 * before the background rounds the fill, and applying padding after the click modifier makes the
 * padded area clickable too.
 */
@Composable
private fun FavouriteChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.getColors()
    val style = DesktopTypography.label.copy(fontWeight = FontWeight.SemiBold)
    // The selected state changes both the fill and the text color, using the theme's selected and
    // onSelected pair.
    val textColor = if (selected) colors.onSelected else colors.textPrimary
    val chipModifier = Modifier
        .clip(RoundedCornerShape(50))
        .background(if (selected) colors.selected else colors.surface)
        .desktopClickable(onClick)
    Text(
        label,
        modifier = chipModifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = textColor,
        maxLines = 1,
        style = style,
    )
}

/**
 * Adds one empty-state item for a tab, keyed by the tab's name so each tab's placeholder has its
 * own key; the icon mirrors the tab, and the title and detail come from the tab's own fields.
 */
private fun LazyGridScope.emptyTab(tab: FavoritesCategory) {
    addGridItem("favorites-empty-${tab.name}") {
        val icon = when (tab) {
            FavoritesCategory.ARTISTS -> Icons.Filled.Mic
            FavoritesCategory.ALBUMS -> Icons.Filled.Album
            FavoritesCategory.SONGS -> Icons.Filled.Favorite
        }
        showStateMessage(icon, tab.emptyTitle, tab.emptyDetail, EmptyStateTopPadding)
    }
}

/**
 * Lays out the title, the tab switcher, a flexible spacer, the sort menu and the play buttons in
 * one row; the current tab and sorts come in, and changes go back out through the callbacks.
 */
@Composable
private fun FavoritesHeader(
    tab: FavoritesCategory,
    onTabChange: (FavoritesCategory) -> Unit,
    artistSort: ArtistSort,
    onArtistSortChange: (ArtistSort) -> Unit,
    albumSort: AlbumSort,
    onAlbumSortChange: (AlbumSort) -> Unit,
    songSort: TrackSort,
    onSongSortChange: (TrackSort) -> Unit,
    tracks: List<Track>,
    onPlayAll: () -> Unit,
    onShuffleAll: () -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Dimens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
    ) {
        Text("Favorites", color = colors.textPrimary, style = DesktopTypography.title)
        SegmentedControl(FavoritesCategory.entries, tab, { it.label }, onTabChange)
        // The weighted empty Box takes all leftover width, pushing the sort menu and buttons to
        // the right edge.
        Box(Modifier.weight(1f))
        // The sort menu follows the selected tab.
        when (tab) {
            FavoritesCategory.ARTISTS ->
                OptionDropdown(artistSort.label, ArtistSort.entries, { it.label }, onArtistSortChange)
            FavoritesCategory.ALBUMS ->
                OptionDropdown(albumSort.label, AlbumSort.entries, { it.label }, onAlbumSortChange)
            FavoritesCategory.SONGS ->
                OptionDropdown(songSort.label, TrackSort.entries, { it.label }, onSongSortChange)
        }
        // The buttons show whenever the filtered song list is non-empty, on every tab, not only on
        // songs.
        if (tracks.isNotEmpty()) {
            // The positional true is the primary flag, which gives Play All the solid accent fill.
            PillButton(Icons.Filled.PlayArrow, "Play All", onPlayAll, true)
            PillButton(Icons.Filled.Shuffle, "Shuffle All", onShuffleAll, tonal = true)
        }
    }
}

/**
 * GridCells.Adaptive fits as many columns of at least this width as the grid allows and stretches
 * them to fill it. Ignoring spacing, 640dp gives four columns of 160dp, and 290dp gives one
 * column.
 */
private val MinCardWidth = 150.dp
private val MaxCardWidth = 200.dp
/**
 * Top padding handed to showStateMessage for both the error message and the empty-tab messages.
 */
private val EmptyStateTopPadding = 240.dp

/** Columns of cards at least [min] wide; [max] is the widest a card grows to within its cell. */
@Composable
private fun rememberCardGridCells(min: androidx.compose.ui.unit.Dp, max: androidx.compose.ui.unit.Dp) =
    remember(min, max) { androidx.compose.foundation.lazy.grid.GridCells.Adaptive(min) }

/** A rounded button with an icon: filled with the accent when [primary], else tonal. */
@Composable
private fun PillButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, onClick: () -> Unit, primary: Boolean = false, tonal: Boolean = false) {
    // Primary buttons use accentSolid with onAccent ink; all others use inputBackground with
    // textPrimary ink, and the icon and label share that ink.
    val colors = DesktopThemeColors.getColors()
    val ink = if (primary) colors.onAccent else colors.textPrimary
    // Clipping precedes the background so the fill is rounded, and the click modifier precedes
    // padding so the whole padded pill responds to clicks.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(if (primary) colors.accentSolid else colors.inputBackground)
            .desktopClickable(onClick).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
        Text(label, color = ink, style = DesktopTypography.label.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** A favorite artist: its cover and name; a click opens it, the menu plays it. */
@Composable
private fun FavoriteArtistCard(
    artist: Artist,
    coverArt: (@Composable (String, Modifier) -> Unit)?,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    loved: Boolean,
    colors: app.renlevo.desktop.DesktopColors,
) {
    // A right click offers a single Play entry, while a left click anywhere in the column opens
    // the artist.
    androidx.compose.foundation.ContextMenuArea(items = { listOf(androidx.compose.foundation.ContextMenuItem("Play", onPlay)) }) {
        Column(Modifier.fillMaxWidth().desktopClickable(onClick), horizontalAlignment = Alignment.CenterHorizontally) {
            // The circular square draws a Mic placeholder first. When the artist has a cover id
            // and coverArt is given, the cover is drawn after it in the same Box, filling it and
            // so lying on top.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(50)).background(colors.surface), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Mic, null, Modifier.size(36.dp), tint = colors.textTertiary)
                artist.coverArtId?.let { id -> coverArt?.invoke(id, Modifier.fillMaxSize()) }
            }
            Row(Modifier.padding(top = Dimens.spaceXs), verticalAlignment = Alignment.CenterVertically) {
                Text(artist.name, color = colors.textPrimary, style = DesktopTypography.label, maxLines = 1)
                // The small heart appears only when the caller computed loved as true.
                if (loved) Icon(Icons.Filled.Favorite, "Loved", Modifier.padding(start = 4.dp).size(12.dp), tint = colors.accent)
            }
        }
    }
}

/** A favorite album: the album tile; a click opens it, its menu plays it. */
@Composable
private fun FavoriteAlbumCard(album: Album, coverArt: (@Composable (String, Modifier) -> Unit)?, onClick: () -> Unit, onPlay: () -> Unit) {
    // The artwork adapter skips null ids, and when coverArt is null no artwork lambda is passed at
    // all.
    AlbumTile(album, onClick = onClick, onPlay = onPlay, artwork = coverArt?.let { cover -> { id, modifier -> if (id != null) cover(id, modifier) } })
}

/**
 * A favorite song: number, title, artist, album and length; a click plays the list from here (or
 * selects, with Ctrl or Shift), the context menu holds the desktop song menu's actions that have a
 * handler, Get Info among them.
 */
@Composable
private fun FavoriteSongRow(
    track: Track,
    index: Int,
    selection: SongListSelectionState<String>,
    tracks: List<Track>,
    onPlaySelection: ((List<Track>, Int) -> Unit)?,
    onGenreClick: ((String) -> Unit)?,
    downloadedIds: Set<String>,
    favoriteIds: FavoriteIds,
    downloadProgress: Map<String, Int>,
    onPlayTracks: (Int, List<Track>) -> Unit,
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onAddToPlaylist: ((Track) -> Unit)?,
    onGoToArtist: ((Track) -> Unit)?,
    onGoToAlbum: ((Track) -> Unit)?,
    onRemoveFromFavorites: ((Track) -> Unit)?,
    onStartRadio: ((Track) -> Unit)?,
    onRate: ((Track, Int) -> Unit)?,
    onDownload: ((Track) -> Unit)?,
    onRemoveDownload: ((Track) -> Unit)?,
    onShowInfo: ((Track) -> Unit)?,
    onCopyLink: ((Track) -> Unit)?,
    onShare: ((Track) -> Unit)?,
    onHide: ((Track) -> Unit)?,
    onSearch: ((String) -> Unit)?,
    onFavorite: ((Track) -> Unit)?,
    onEditTags: ((Track) -> Unit)?,
    nowPlayingId: String?,
    coverArt: (@Composable (String, Modifier) -> Unit)?,
    isPlaying: Boolean,
) {
    val colors = DesktopThemeColors.getColors()
    // The current selection is resolved against this row's list during composition and captured by
    // the Play entry below.
    val chosen = selectedTracksFor(selection, track, tracks)
    // Handed as a lambda to RenleVoContextMenuArea. Inside it, Show Album needs an albumId, and
    // the favorite entry removes through onRemoveFromFavorites, falling back to onFavorite, when
    // the track already counts as a favorite. The download entry switches to removal for ids in
    // downloadedIds, and Copy Share Link falls back to onShare.
    val menu = {
        val builder = ContextMenuBuilder()
        fun add(action: app.renlevo.android.model.MenuAction, label: String, handler: ((Track) -> Unit)?) {
            // Any action whose handler is null is left out, so an absent callback removes its
            // entry instead of leaving one that does nothing.
            handler?.let { builder.addItem(action, MenuEntry.Item(label) { it(track) }) }
        }
        builder.addItem(app.renlevo.android.model.MenuAction.PLAY, MenuEntry.Item("Play") {
            // With a selection, the chosen tracks play from their first, through onPlaySelection
            // or, lacking it, through onPlayTracks with the arguments reordered. With no
            // selection, the whole list plays from this row. Example: clicking Play on row 5 with
            // nothing selected calls onPlayTracks(5, tracks).
            if (chosen.isNotEmpty()) (onPlaySelection ?: { list, i -> onPlayTracks(i, list) })(chosen, 0) else onPlayTracks(index, tracks)
        })
        add(app.renlevo.android.model.MenuAction.INSTANT_MIX, "Start Radio", onStartRadio)
        add(app.renlevo.android.model.MenuAction.PLAY_NEXT, "Play Next", onPlayNext)
        add(app.renlevo.android.model.MenuAction.ADD_TO_QUEUE, "Add to Queue", onAddToQueue)
        builder.addItem(app.renlevo.android.model.MenuAction.PREVIEW, PreviewMenuAction.createPreviewItem(track))
        add(app.renlevo.android.model.MenuAction.ADD_TO_PLAYLIST, "Add to Playlist", onAddToPlaylist)
        add(app.renlevo.android.model.MenuAction.GET_INFO, "Get Info", onShowInfo)
        if (track.albumId != null) add(app.renlevo.android.model.MenuAction.SHOW_ALBUM, "Show Album", onGoToAlbum)
        add(app.renlevo.android.model.MenuAction.SHOW_ARTIST, "Show Artist", onGoToArtist)
        val favorite = favoriteIds.isFavorite(track.id, track.isStarred)
        add(app.renlevo.android.model.MenuAction.FAVORITE, if (favorite) "Remove from Favorites" else "Favorite", if (favorite) onRemoveFromFavorites ?: onFavorite else onFavorite)
        onRate?.let { rate -> builder.addItem(app.renlevo.android.model.MenuAction.RATE, MenuEntry.Submenu("Rate", ratingItemsFor { rate(track, it) })) }
        add(app.renlevo.android.model.MenuAction.DOWNLOAD, if (track.id in downloadedIds) "Remove Download" else "Download",
            if (track.id in downloadedIds) onRemoveDownload else onDownload)
        add(app.renlevo.android.model.MenuAction.COPY_SHARE_LINK, "Copy Share Link", onCopyLink ?: onShare)
        builder.addExtra("neverReport", NeverReportMenu.createItem(track))
        builder.build(app.renlevo.android.model.MenuScreen.DESKTOP_SONG_MENU, MenuConfigDefaults.getDefault())
    }
    // The row is the favorite row; the genre beside it opens the genre.
    RenleVoContextMenuArea(menu) {
        // The track content takes the remaining width through its weighted Box, leaving the genre
        // label at its natural width on the right.
        Row(Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceSm), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
            Box(Modifier.weight(1f)) {
                // An artist id chosen inside the row content reaches onGoToArtist as a copy of
                // this track carrying that artistId; null cover ids are dropped before they reach
                // coverArt.
                FavoriteTrackItemContent(track, index, nowPlayingId, emptySet(), selection, downloadProgress, favoriteIds, null, onShowInfo,
                    onGoToArtist?.let { go -> { id: String -> go(track.copy(artistId = id)) } }, onPlayTracks, tracks, tracks, coverArt != null,
                    { id, modifier -> if (id != null) coverArt?.invoke(id, modifier) })
            }
            // The genre label appears only when it is non-blank and a genre handler exists;
            // clicking it passes the genre text on unchanged.
            track.genre?.takeIf { it.isNotBlank() && onGenreClick != null }?.let { genre ->
                Text(genre, color = colors.textTertiary, style = DesktopTypography.caption, maxLines = 1,
                    modifier = Modifier.desktopClickable { onGenreClick?.invoke(genre) })
            }
        }
    }
}
