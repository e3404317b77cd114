/*
 * Builds the offline Home screen in Compose. OfflineHome lays out one vertically scrolling column
 * holding either an empty state, or a Quick Play row, the non-empty saved shelves, the downloaded
 * albums and playlists and a downloads button. rememberOfflineSavedShelves produces the
 * OfflineSavedShelves value a caller can pass to OfflineHome, reloading it in the background
 * whenever sync state or its inputs change. Every shelf is drawn by OfflineShelf, which puts a
 * title over a LazyRow and hands the tiles to itemsContent. A null onPlayMode or onOpenDownloads
 * hides its control, while the item callbacks are passed on to the tiles as given.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.desktopClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.desktop.primaryButton
import app.renlevo.desktop.AppController
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Offline home screen.
 *
 * Shows the saved shelves, the downloaded albums and the downloaded playlists
 * as horizontal rows in a scrollable column, or an empty state when there are
 * no downloaded albums or playlists.
 */

val OfflineCardWidth: Dp = 150.dp

/** The width a shelf tile of the offline Home is drawn at, before the tile size scales it. */
internal fun offlineHomeBaseSize(): Dp = OfflineCardWidth

/**
 * Only the two downloaded lists decide which branch is shown, so the shelves argument is ignored
 * when both are empty. emptyContent is invoked in either branch, above the empty state or just
 * below Quick Play.
 */
@Composable
fun OfflineHome(
    recentlyPlayedOrDownloadedAlbums: List<OfflineHomeGroup>,
    downloadedPlaylists: List<OfflineHomeGroup>,
    coverUrl: ((String) -> String)?,
    albumImage: @Composable (String) -> ImageBitmap?,
    onOpenItem: ((OfflineHomeGroup) -> Unit)?,
    onPlayItem: ((OfflineHomeGroup) -> Unit)?,
    onOpenDownloads: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onPlayMode: ((PlayMode) -> Unit)? = null,
    shelves: OfflineSavedShelves = OfflineSavedShelves.empty,
    emptyContent: (@Composable () -> Unit)? = null,
) {
    val scroll = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(top = Dimens.spacingL),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingL),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no downloaded albums or playlists, the empty state is drawn even if saved shelves
        // hold items, for example three non-empty shelves and zero downloads.
        if (recentlyPlayedOrDownloadedAlbums.isEmpty() && downloadedPlaylists.isEmpty()) {
            emptyContent?.invoke()
            OfflineEmptyState()
        } else {
            // Quick Play row
            if (onPlayMode != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.spacingS),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text  = "Quick Play",
                        style = AppTypography.titleSmall,
                        color = AppTheme.colors.textPrimary,
                        modifier = Modifier.padding(horizontal = Dimens.spacingL),
                    )
                    QuickPlayRow(onModeSelected = onPlayMode)
                }
            }

            // Despite its name, emptyContent is also drawn when there are downloads, placed
            // between Quick Play and the first shelf.
            emptyContent?.invoke()

            // The three saved shelves keep this fixed order, and a shelf whose list is empty is
            // skipped, so zero to three of them appear.
            listOf(
                "Recently Added" to shelves.recentlyAdded,
                "Favorites" to shelves.favourites,
                "Recently Played" to shelves.recentlyPlayed,
            ).forEach { (title, items) ->
                if (items.isNotEmpty()) {
                    OfflineShelf(
                        title = title,
                        items = items,
                        icon = Icons.Filled.MusicNote,
                        coverUrl = coverUrl,
                        albumImage = albumImage,
                        onOpenItem = onOpenItem,
                        onPlayItem = onPlayItem,
                        showPaging = true,
                    )
                }
            }

            // ── Downloaded albums ───────────────────────────────────────
            if (recentlyPlayedOrDownloadedAlbums.isNotEmpty()) {
                // Albums get paging controls, while the playlists shelf below passes showPaging =
                // false.
                OfflineShelf(
                    "Downloaded Albums",
                    recentlyPlayedOrDownloadedAlbums,
                    Icons.Filled.MusicNote,
                    coverUrl,
                    albumImage,
                    onOpenItem,
                    onPlayItem,
                    showPaging = true,
                )
            }

            // ── Downloaded Playlists — playlists ────────────────────────
            if (downloadedPlaylists.isNotEmpty()) {
                OfflineShelf(
                    "Downloaded Playlists",
                    downloadedPlaylists,
                    Icons.AutoMirrored.Filled.QueueMusic,
                    coverUrl,
                    albumImage,
                    onOpenItem,
                    onPlayItem,
                    showPaging = false,
                )
            }

            // The button is drawn only when a handler is supplied, and it is padded to line up
            // with the shelf titles.
            if (onOpenDownloads != null) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = Dimens.spacingL),
                    contentAlignment = Alignment.TopStart,
                ) {
                    primaryButton("Open Downloads", onOpenDownloads)
                }
            }
        }

        // A trailing spacer, so the bottom gap is spacingXl plus the column's spacedBy gap of
        // spacingL.
        Box(Modifier.height(Dimens.spacingXl))
    }
}

/**
 * Returns an empty value until the first load finishes. The effect restarts when any key changes:
 * enabled, the syncing flag, the snapshot's completion time, albums or playlistIds, which here
 * serves only as a restart key. A restart cancels the pending delay, so a burst of changes within
 * 250 ms leads to a single load.
 */
@Composable
fun rememberOfflineSavedShelves(
    controller: AppController,
    enabled: Boolean,
    albums: List<OfflineHomeGroup>,
    playlistIds: Set<String>,
): OfflineSavedShelves {
    val syncState by controller.librarySync.state.collectAsState()
    val shelves = remember { mutableStateOf(OfflineSavedShelves.empty) }
    LaunchedEffect(enabled, syncState.isSyncing, syncState.snapshot?.completedAtMs, albums, playlistIds) {
        // When disabled, the shelves are cleared at once, with no delay and no load.
        if (!enabled) {
            shelves.value = OfflineSavedShelves.empty
            return@LaunchedEffect
        }
        delay(250)
        // The loader runs on the Default dispatcher and receives the withContext scope; its result
        // is then written back to the state on the effect's own context.
        shelves.value = withContext(Dispatchers.Default) {
            SavedShelvesLoader(controller, albums).runSuspend(this)
        }
    }
    // Reading the state here makes the caller recompose when a load replaces the value.
    return shelves.value
}

// ── Horizontal shelf of albums / playlists ────────────────────────────────

@Composable
private fun OfflineShelf(
    title: String,
    items: List<OfflineHomeGroup>,
    icon: ImageVector,
    coverUrl: ((String) -> String)?,
    albumImage: @Composable (String) -> ImageBitmap?,
    onOpenItem: ((OfflineHomeGroup) -> Unit)?,
    onPlayItem: ((OfflineHomeGroup) -> Unit)?,
    showPaging: Boolean = false,
) {
    val c = AppTheme.colors

    Column(
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingS),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            style = AppTypography.titleMedium,
            color = c.textPrimary,
            modifier = Modifier.padding(horizontal = Dimens.spacingL),
        )
        // Tiles are composed lazily as they scroll into view. A null cover key gives null without
        // calling albumImage, and a null coverUrl falls back to the identity function, so an id
        // such as "abc" is used unchanged as the URL.
        androidx.compose.foundation.lazy.LazyRow(
            contentPadding = PaddingValues(horizontal = Dimens.spacingL, vertical = Dimens.spacingXs),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingS),
        ) {
            // The tiles, each with its Open/Play menu; a cover is looked up by its id.
            itemsContent(items, onOpenItem, onPlayItem, c, { key -> key?.let { albumImage(it) } }, icon, coverUrl ?: { it }, showAlbumName = true)
        }
    }
}

/**
 * A centred placeholder for when nothing is downloaded. The icon is decorative, so it has no
 * content description, and the explanation text is capped at 420 dp wide so it wraps on wide
 * windows.
 */
@Composable
private fun OfflineEmptyState() {
    val c = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spacingXl),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingM),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.ArrowCircleDown,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = c.textSecondary,
        )
        Text(
            "Nothing downloaded yet",
            color = c.textPrimary,
            style = AppTypography.titleLarge,
        )
        Text(
            "Offline Mode shows only downloaded music. Turn it off to browse your library and download tracks, albums, or playlists.",
            color = c.textSecondary,
            style = AppTypography.bodyMedium,
            modifier = Modifier.widthIn(max = 420.dp),
        )
    }
}
