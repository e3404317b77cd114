/*
 * Scans a track source page by page, tests a smart playlist's rules against the collected songs,
 * and shows the result as a scrollable scene with play, shuffle, menu, notice and error states.
 * resolvePlaylist reuses a scan cached under the query or runs scanLibrary, asks
 * membershipProvider about the playlists the rules reference, and filters the scan with
 * SmartPlaylistEngine.matches. SmartPlaylistDetailScene runs that inside a LaunchedEffect keyed by
 * the playlist id and a ScanKey, moving step from Scanning to Done or Failed. Sorting and limiting
 * happen afterwards in a remember block, so a re-roll reorders the songs without scanning again.
 * Retry actions bump retryToken to change the key and start a new run.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.renlevo.android.api.PlaylistResolver
import app.renlevo.android.api.ErrorMessageFormatter
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartPlaylistEngine
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppSpacing
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.desktopClickable

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Requests pages of 500 at offset page * 500 until one of three stops. For 1,234 songs it makes
 * three requests (500, 500, 234), and the short third page ends the scan untruncated. For exactly
 * 1,000 songs the third request comes back empty and ends the scan instead. onProgress gets the
 * running count of distinct ids after each batch.
 */
internal suspend fun scanLibrary(
    source: SmartPlaylistTrackSource,
    timeoutMillis: Long = 30_000L,
    onProgress: (Int) -> Unit = {},
): SmartPlaylistScan {
    // Keyed by track id, so a song returned on two pages is kept once, in the position where it
    // first arrived.
    val collected = LinkedHashMap<String, Track>()
    var page = 0
    while (true) {
        // The scan reads at most 200 pages of 500 songs; a library beyond that is reported as truncated.
        if (page >= 200) {
            // Returns before page 200 is requested, so a truncated scan holds at most 200 × 500 =
            // 100,000 songs, the figure TruncationNotice prints.
            return SmartPlaylistScan(
                tracks = collected.values.toList(),
                truncated = true,
            )
        }
        // The timeout covers each page request separately, so a long scan can run well past
        // timeoutMillis in total as long as every page answers in time.
        val batch = try {
            // TimeoutCancellationException is a CancellationException, and callers rethrow those.
            // Wrapping it in an IOException lets the scene show it as a failure instead of
            // treating it as a cancelled run.
            withTimeout(timeoutMillis) { source.getTracks(page * 500, 500) }
        } catch (e: TimeoutCancellationException) {
            // A server that stops answering becomes an error instead of an endless wait.
            throw IOException("The server stopped answering while scanning your library.", e)
        }
        if (batch.isEmpty()) {
            return SmartPlaylistScan(
                tracks = collected.values.toList(),
                truncated = false,
            )
        }
        // putIfAbsent keeps the first copy of a duplicated id, so a later page cannot replace it.
        batch.forEach { collected.putIfAbsent(it.id, it) }
        onProgress(collected.size)
        // A page shorter than 500 is taken as the last one, which saves the extra request that
        // would only come back empty.
        if (batch.size < 500) {
            return SmartPlaylistScan(
                tracks = collected.values.toList(),
                truncated = false,
            )
        }
        page++
    }
}

/**
 * Returns the scan, the matched songs in scan order, and the ids of referenced playlists that
 * could not be read, together with a user-facing reason for each.
 */
internal suspend fun resolvePlaylist(
    playlist: SmartPlaylist,
    source: SmartPlaylistTrackSource,
    membershipProvider: suspend (Set<String>) -> PlaylistResolver.Resolution,
    query: String?,
    onProgress: (Int) -> Unit,
): SmartPlaylistResolution {
    // A null query disables the cache in both directions: nothing is read from it and nothing is
    // stored.
    val cached = query?.let { ScanCache.get(it) }
    // A cached scan never calls onProgress, so the scene's progress text stays hidden when the
    // cache supplies the scan.
    val scan = cached ?: scanLibrary(source, onProgress = onProgress).also { fresh ->
        query?.let { ScanCache.put(it, fresh) }
    }

    // When the rules reference no other playlists, membershipProvider is never called and the
    // members map stays empty.
    val references = SmartPlaylistEngine.playlistReferences(playlist)
    val resolution = if (references.isEmpty()) {
        PlaylistResolver.Resolution(emptyMap())
    } else {
        try {
            membershipProvider(references)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            System.err.println("[SMART_PLAYLISTS] membership provider failed: ${PlaylistResolver.describeError(t)}")
            val reason = ErrorMessageFormatter.describeForUser(t)
            PlaylistResolver.Resolution(
                members = emptyMap(),
                unreadablePlaylistIds = references.sorted(),
                unreadablePlaylistReasons = references.associateWith { reason },
            )
        }
    }
    // filter keeps the scan order. Sorting is left to the scene, so a change of sort does not need
    // a new resolve.
    val matched = scan.tracks.filter {
        SmartPlaylistEngine.matches(playlist, it, refs = resolution.members)
    }
    return SmartPlaylistResolution(
        scan = scan,
        matched = matched,
        unreadablePlaylistIds = resolution.unreadablePlaylistIds,
        unreadablePlaylistReasons = resolution.unreadablePlaylistReasons,
    )
}

// Falls back to the raw id when no playlist name is known for it.
private fun describeUnreadable(names: Map<String, String>, id: String): String {
    val name = names[id] ?: id
    return "Could not read the playlist $name."
}

/**
 * One line per id. For ids ["a", "b"] with names {a=Road}, the result is "Could not read the
 * playlist Road." and then "Could not read the playlist b."
 */
fun unreadableMessage(ids: List<String>, names: Map<String, String>): String =
    ids.joinToString("\n") { describeUnreadable(names, it) }

/**
 * Ids with no reason are skipped. After the fallback in resolvePlaylist every id carries the same
 * reason, so that reason appears once per id.
 */
fun unreadableReasons(ids: List<String>, reasons: Map<String, String>): String =
    ids.mapNotNull { reasons[it] }.joinToString("\n")

/**
 * Chooses the text for an empty result. Matched 3 gives null, so the list is shown. Scanned 0 and
 * matched 0 gives "Nothing to match against". Scanned 1,200 and matched 0 gives "No matches".
 */
fun emptyStateFor(scanned: Int, matched: Int): SmartPlaylistEmptyState? = when {
    matched > 0 -> null
    scanned == 0 -> SmartPlaylistEmptyState(
        "Nothing to match against",
        "Your library came back empty, so these rules have not been tested against anything yet.",
    )
    else -> SmartPlaylistEmptyState(
        "No matches",
        "No songs in the library match these rules.",
    )
}

/**
 * Presents one smart playlist: it scans and resolves in the background, then shows either
 * progress, an error with retry, or the header, notices and ordered rows, and it opens the rule
 * editor as an overlay when editing is allowed.
 */
@Composable
fun SmartPlaylistDetailScene(
    playlist: SmartPlaylist,
    source: SmartPlaylistTrackSource,
    membershipProvider: suspend (Set<String>) -> PlaylistResolver.Resolution = { PlaylistResolver.Resolution(emptyMap()) },
    scanQuery: String? = null,
    onPlayFrom: (List<Track>, Int) -> Unit,
    onPlay: (List<Track>) -> Unit,
    onShuffle: (List<Track>) -> Unit,
    onSaveToServer: ((SmartPlaylist, List<Track>) -> Unit)? = null,
    onEdit: ((SmartPlaylist) -> Unit)? = null,
    playlistChoices: List<Pair<String, String>> = emptyList(),
    onBack: (() -> Unit)? = null,
    currentTrackId: String? = null,
    trackMenuItems: ((Track, () -> Unit) -> List<MenuEntry>)? = null,
    coverArt: @Composable (String, Modifier) -> Unit = { _, _ -> },
) {
    val colors = DesktopTheme.colors
    // Every piece of local state is keyed by playlist.id, so switching to another playlist resets
    // progress, tokens and the editor flag.
    var step by remember(playlist.id) { mutableStateOf<ScanState>(ScanState.Scanning) }
    var scannedCount by remember(playlist.id) { mutableStateOf(0) }
    var retryToken by remember(playlist.id) { mutableStateOf(0) }
    var rerollToken by remember(playlist.id) { mutableStateOf(0) }
    var editorOpen by remember(playlist.id) { mutableStateOf(false) }
    // Sort and limit are not part of the key. Changing them only reorders the songs already
    // matched; changing rules, match mode, query or retryToken starts a new scan.
    val scanKey = remember(playlist.rules, playlist.match, scanQuery, retryToken) {
        ScanKey(playlist.rules, playlist.match, scanQuery, retryToken)
    }
    // When a key changes, the running effect is cancelled and a new one starts, so only the latest
    // run writes to step.
    LaunchedEffect(playlist.id, scanKey) {
        // Resetting here keeps an earlier Done or Failed from showing while the new run is in
        // progress.
        step = ScanState.Scanning
        scannedCount = 0
        step = try {
            val result = resolvePlaylist(
                playlist = playlist,
                source = source,
                membershipProvider = membershipProvider,
                query = scanQuery,
                onProgress = { scannedCount = it },
            )
            ScanState.Done(
                result.scan,
                result.matched,
                result.unreadablePlaylistIds,
                result.unreadablePlaylistReasons,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            // A null or blank exception message falls back to a generic sentence, so the error
            // panel never shows an empty line.
            val message = t.message?.takeIf(String::isNotBlank) ?: "Could not read your library."
            ScanState.Failed(message)
        }
    }

    // Before Done, matched is null, so ordered is an empty list and the menu hides the snapshot
    // entry.
    val done = step as? ScanState.Done
    val matched = done?.matched
    // The reroll token is a key so a random sort is shuffled again on request.
    val ordered = remember(matched, playlist.sort, playlist.limit, rerollToken) {
        val sorted = SmartPlaylistEngine.sortTracks(matched ?: emptyList(), playlist.sort)
        val limit = playlist.limit
        // A null limit, or one of 0 or less, means no limit. With limit 25 and 40 matches, the
        // first 25 after sorting are kept.
        if (limit != null && limit > 0) sorted.take(limit) else sorted
    }
    val trackListState = rememberTrackListState(playlist.id)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(colors.background),
            contentPadding = PaddingValues(
                AppSpacing.horizontal,
                AppSpacing.top,
                AppSpacing.horizontal,
                AppSpacing.bottom,
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
        ) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (onBack != null) {
                        BackButton(onBack)
                    }
                    Box(Modifier.weight(1f))
                    // Edit Rules is offered only when onEdit is given; its action just opens the
                    // local editor overlay.
                    SmartPlaylistMenuButton(
                        playlist = playlist,
                        tracks = ordered,
                        onEditRules = onEdit?.let { { editorOpen = true } },
                        onSaveSnapshot = onSaveToServer,
                        onReroll = { rerollToken += 1 },
                    )
                }
            }

            when (val current = step) {
                is ScanState.Scanning -> item {
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    ) {
                        // The count appears only after the first batch arrives. "%,d" uses the
                        // default locale's grouping, for example 12,345.
                        if (scannedCount > 0) {
                            Text(
                                "Scanning your library: %,d songs so far".format(scannedCount),
                                color = colors.textSecondary,
                                style = AppTypography.caption,
                            )
                        }
                        LoadingState()
                    }
                }

                is ScanState.Failed -> item {
                    LibraryErrorState(current.message) {
                        // The cache is cleared before the token is bumped, so the new run cannot
                        // pick up a cached scan for scanQuery.
                        ScanCache.clear()
                        retryToken += 1
                    }
                }

                is ScanState.Done -> {
                    item {
                        SmartPlaylistHeader(playlist, ordered, onPlay, onShuffle)
                    }
                    if (current.scan.truncated) {
                        item { TruncationNotice() }
                    }
                    val unreadableIds = current.unreadablePlaylistIds
                    val unreadableText = unreadableMessage(unreadableIds, playlistChoices.toMap())
                    // Unlike the error retry, this keeps the cache, so with a query set the same
                    // scan is reused and only membership is asked again.
                    val retryUnreadable: () -> Unit = { retryToken += 1 }
                    // The small notice is shown only above a non-empty list. When nothing is left
                    // to show, the full panel below lists the reasons instead.
                    if (unreadableIds.isNotEmpty() && ordered.isNotEmpty()) {
                        item { UnreadablePlaylistNotice(unreadableText, retryUnreadable) }
                    }

                    val empty = emptyStateFor(current.scan.tracks.size, ordered.size)
                    // Unreadable playlists take precedence over the ordinary empty state, because
                    // the missing membership may be why nothing matched.
                    if (ordered.isEmpty() && unreadableIds.isNotEmpty()) {
                        item {
                            UnreadablePlaylistEmpty(
                                unreadableText,
                                unreadableReasons(unreadableIds, current.unreadablePlaylistReasons),
                                retryUnreadable,
                            )
                        }
                    } else if (empty != null) {
                        item {
                            LibraryState(empty.title, empty.detail)
                        }
                    } else {
                        itemsIndexed(ordered) { index, track ->
                            PlaylistItemsRenderer(ordered, onPlayFrom, ordered, trackListState, trackMenuItems, currentTrackId, coverArt).item(this, index)
                        }
                        // The footer counts matches before the limit. With 40 matches, limit 25
                        // and 1,234 scanned songs, it reads "Matched 40 of 1,234 scanned songs"
                        // under 25 rows.
                        item {
                            Text(
                                "Matched %,d of %,d scanned songs".format(
                                    current.matched.size,
                                    current.scan.tracks.size,
                                ),
                                Modifier.fillMaxWidth().padding(top = AppSpacing.medium),
                                color = colors.textTertiary,
                                style = AppTypography.caption,
                            )
                        }
                    }
                }
            }
        }

        // The prompt is drawn inside the outer Box after the list, so it sits above the list. It
        // closes itself before passing the edited playlist to onEdit.
        if (editorOpen && onEdit != null) {
            SmartPlaylistEditorPrompt(
                playlist,
                playlistChoices,
                { edited ->
                    editorOpen = false
                    onEdit(edited)
                },
                { editorOpen = false },
            )
        }
    }
}

/**
 * Shows the name, the smart badge, the rule summary and the Play and Shuffle buttons. Both buttons
 * do nothing when tracks is empty, so callers never receive an empty queue.
 */
@Composable
private fun SmartPlaylistHeader(
    playlist: SmartPlaylist,
    tracks: List<Track>,
    onPlay: (List<Track>) -> Unit,
    onShuffle: (List<Track>) -> Unit,
) {
    val colors = DesktopTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(bottom = AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(playlist.name, color = colors.textPrimary, style = AppTypography.title)
            SmartBadge()
        }
        Text(playlistSummary(playlist), color = colors.textSecondary, style = AppTypography.caption)
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            libraryActionButton(Icons.Filled.PlayArrow, "Play", { if (tracks.isNotEmpty()) onPlay(tracks) }, iconFirst = true, selected = true)
            libraryActionButton(Icons.Filled.Shuffle, "Shuffle", { if (tracks.isNotEmpty()) onShuffle(tracks) }, iconFirst = true)
        }
    }
}

/**
 * Builds the menu from whichever actions apply. Save appears only when a callback exists and there
 * are songs to save, and Re-roll only for a random sort, where reordering changes something.
 */
@Composable
private fun SmartPlaylistMenuButton(
    playlist: SmartPlaylist,
    tracks: List<Track>,
    onEditRules: (() -> Unit)?,
    onSaveSnapshot: ((SmartPlaylist, List<Track>) -> Unit)?,
    onReroll: () -> Unit,
) {
    val colors = DesktopTheme.colors
    // The entries are passed as a lambda, so the list is built from the current tracks each time
    // the dropdown is composed.
    ContextMenuButton(
        {
            buildList {
                if (onEditRules != null) {
                    add(MenuEntry.Item("Edit Rules", onClick = { onEditRules() }))
                }
                if (onSaveSnapshot != null && tracks.isNotEmpty()) {
                    add(
                        MenuEntry.Item(
                            "Save Snapshot to Server Playlist",
                            onClick = { onSaveSnapshot(playlist, tracks) },
                        ),
                    )
                }
                if (playlist.sort == SmartPlaylist.Sort.RANDOM) {
                    add(MenuEntry.Item("Re-roll", onClick = { onReroll() }))
                }
            }
        },
    ) {
        Box(
            Modifier.clip(CircleShape).background(colors.controlBackground)
                .padding(AppSpacing.medium, AppSpacing.small),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.MoreHoriz, "More options", Modifier.size(16.dp), colors.textPrimary)
        }
    }
}

/**
 * The 100,000 figure is written here separately from scanLibrary's 200 pages of 500, so changing
 * either limit means changing both.
 */
@Composable
internal fun TruncationNotice() {
    val colors = DesktopTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.medium)).background(colors.elevated)
            .padding(AppSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(16.dp), colors.statusWarn)
        Text(
            "Library larger than the scan limit: results cover the first %,d songs".format(100_000),
            color = colors.textSecondary,
            style = AppTypography.caption,
        )
    }
}

/**
 * An inline warning row with a Retry link, used when some songs matched despite unreadable
 * playlists.
 */
@Composable
private fun UnreadablePlaylistNotice(text: String, onRetry: () -> Unit) {
    val colors = DesktopTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(colors.elevated)
            .padding(AppSpacing.medium, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(14.dp), colors.textSecondary)
        Text(
            text,
            Modifier.weight(1f),
            color = colors.textSecondary,
            fontSize = 12.sp,
        )
        Text(
            "Retry",
            Modifier.desktopClickable(onRetry),
            color = colors.statusWarn,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Takes the whole list's place when nothing matched and some playlists were unreadable. The
 * reasons line is omitted when no reason was recorded.
 */
@Composable
private fun UnreadablePlaylistEmpty(title: String, reasons: String, onRetry: () -> Unit) {
    val colors = DesktopTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(vertical = AppSpacing.large),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(32.dp), colors.textSecondary)
        Text(
            title,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTypography.heading,
        )
        // unreadableReasons returns an empty string when no id has a reason, so no blank text
        // block is drawn.
        if (reasons.isNotEmpty()) {
            Text(
                reasons,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppTypography.body,
            )
        }
        libraryActionButton(Icons.Filled.Refresh, "Retry", onRetry, iconFirst = true, selected = true)
    }
}

/** The selection of a smart playlist's rows, kept per playlist. */
@Composable
private fun rememberTrackListState(playlistId: String): SongListSelectionState<String> = remember(playlistId) { SongListSelectionState() }

@Composable
private fun BackButton(onBack: () -> Unit) {
    Text("‹ Back", Modifier.desktopClickable(onBack).padding(vertical = AppSpacing.small), color = DesktopTheme.colors.accentSolid, style = AppTypography.body)
}

@Composable
private fun LoadingState() = LoadingSpinner()

/** [message] with a Retry button. */
@Composable
private fun LibraryErrorState(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = AppSpacing.large), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Icon(Icons.Filled.WarningAmber, null, Modifier.size(32.dp), DesktopTheme.colors.textSecondary)
        Text(message, color = DesktopTheme.colors.textSecondary, textAlign = TextAlign.Center, style = AppTypography.body)
        libraryActionButton(Icons.Filled.Refresh, "Retry", onRetry, iconFirst = true, selected = true)
    }
}

/** A centred [title] and [detail] where the list would stand. */
@Composable
private fun LibraryState(title: String, detail: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = AppSpacing.large), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Text(title, color = DesktopTheme.colors.textPrimary, textAlign = TextAlign.Center, style = AppTypography.heading)
        Text(detail, color = DesktopTheme.colors.textSecondary, textAlign = TextAlign.Center, style = AppTypography.body)
    }
}

/** [content] as a button that opens the menu [entries] gives. */
@Composable
private fun ContextMenuButton(entries: () -> List<MenuEntry>, content: @Composable () -> Unit) {
    // The open flag belongs to each button instance, so separate menus open and close
    // independently.
    var open by remember { mutableStateOf(false) }
    Box {
        Box(Modifier.desktopClickable { open = true }) { content() }
        androidx.compose.material3.DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (entry in entries()) {
                // Only MenuEntry.Item entries are drawn and any other kind is skipped. A click
                // closes the menu before running the entry's action.
                if (entry is MenuEntry.Item) androidx.compose.material3.DropdownMenuItem(
                    text = { Text(entry.label) }, enabled = entry.enabled, onClick = { open = false; entry.onClick() })
            }
        }
    }
}
