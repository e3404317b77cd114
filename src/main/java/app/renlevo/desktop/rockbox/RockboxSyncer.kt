package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.BatchPager
import app.renlevo.android.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.OffsetDateTime

/**
 * The Rockbox sync engine: scope resolution, planner call, filesystem moves/removals and
 * playlist writing.
 */
object RockboxSyncer {
    // Leftover files that don't count as content when deciding whether a folder is empty.
    private val ignoredSidecarNames = setOf(
        "cover.jpg", "cover.png", "folder.jpg", "albumart.jpg",
        ".ds_store", "thumbs.db"
    )
    // Audio extensions; a folder still holding any of these is not removed as a leftover.
    private val mediaExtensions = setOf(
        "mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "aiff", "wv", "mpc"
    )

    /**
     * Resolves the selected scope to a track list, deduped by track ID. [onAlbumResolved] gets the
     * running count of albums loaded.
     */
    suspend fun resolveSelectedTracks(
        selection: RockboxSyncSelection,
        renlevo: SubsonicApi,
        onAlbumResolved: (Int) -> Unit
    ): RockboxScopeResolution {
        // Tracks are deduplicated across all scopes; the first occurrence keeps its position.
        val seenTrackIDs = HashSet<String>()
        val tracks = ArrayList<Track>()
        var complete = true
        var loadedAlbums = 0

        fun collectAlbumTracks(albumTracks: List<Track>) {
            for (track in albumTracks) {
                if (seenTrackIDs.add(track.id)) tracks.add(track)
            }
        }

        if (selection.entireLibrary) {
            // Full-library sync: streams the library page by page, keeping complete albums.
            runCatching {
                BatchPager.fetchAllPages<Album>(
                    pageSize = 500,
                    key = { it.id },
                    fetch = { offset ->
                        renlevo.getAlbumList(AlbumSortType.ALPHABETICAL_BY_NAME, 500, offset)
                    }
                ) { page ->
                    for (album in page) {
                        // A failed album marks the result incomplete but the rest of the page
                        // still loads, and the counter still advances.
                        runCatching { renlevo.getAlbumWithSongs(album.id).second }
                            .onSuccess { collectAlbumTracks(it) }
                            .onFailure {
                                logScopeFailure("album", album.id, it)
                                complete = false
                            }
                        loadedAlbums++
                        onAlbumResolved(loadedAlbums)
                    }
                }
            }.onFailure {
                // A paging failure keeps the tracks collected so far but marks the result
                // incomplete, which blocks removals.
                logScopeFailure("album list", "-", it)
                complete = false
            }
            // Full-library mode returns here; artist, album and playlist IDs in the selection are
            // not read.
            return RockboxScopeResolution(tracks, complete)
        }

        for (artistID in selection.artistIDs) {
            // A failed artist lookup skips all its albums without advancing the album count.
            val albumsResult = runCatching { renlevo.getArtistWithAlbums(artistID).second }
            val error = albumsResult.exceptionOrNull()
            if (error != null) {
                logScopeFailure("artist", artistID, error)
                complete = false
                continue
            }
            for (album in albumsResult.getOrThrow()) {
                runCatching { renlevo.getAlbumWithSongs(album.id).second }
                    .onSuccess { collectAlbumTracks(it) }
                    .onFailure {
                        logScopeFailure("album", album.id, it)
                        complete = false
                    }
                loadedAlbums++
                onAlbumResolved(loadedAlbums)
            }
        }

        for (albumID in selection.albumIDs) {
            runCatching { renlevo.getAlbumWithSongs(albumID).second }
                .onSuccess { collectAlbumTracks(it) }
                .onFailure {
                    logScopeFailure("album", albumID, it)
                    complete = false
                }
            loadedAlbums++
            onAlbumResolved(loadedAlbums)
        }

        // Playlists add tracks but do not advance the album counter.
        for (playlistID in selection.playlistIDs) {
            runCatching { renlevo.fetchPlaylistWithTracks(playlistID).second }
                .onSuccess { collectAlbumTracks(it) }
                .onFailure {
                    logScopeFailure("playlist", playlistID, it)
                    complete = false
                }
        }
        return RockboxScopeResolution(tracks, complete)
    }

    private fun logScopeFailure(kind: String, id: String, throwable: Throwable) {
        System.err.println("[RenleVo] Rockbox scope: $kind $id could not be loaded: $throwable")
    }

    fun buildTrackPath(track: Track, settings: RockboxSendSettings): String =
        TrackPathBuilder.buildPath(
            track = track,
            extension = RockboxTranscodeResolver.outputExtension(track, settings),
            mode = settings.folderLayout,
            template = settings.folderTemplate
        )

    /** Manifest paths whose file is present and non-empty on the device. */
    fun findExistingPaths(
        device: RockboxDevice,
        manifestEntries: Map<String, RockboxSyncManifestEntry>
    ): Set<String> =
        manifestEntries.values
            .mapNotNull { entry ->
                val target = File(device.mountDir, entry.path.drop(1))
                // length() is 0 for a missing file, so missing and empty files both count as
                // absent.
                if (target.length() > 0L) entry.path else null
            }
            .toSet()

    /** Parent directories of every file this plan wrote — the folders a removal may have emptied. */
    fun collectFolderKeys(plan: RockboxSyncPlan, device: RockboxDevice): Set<String> =
        (plan.adds + plan.reEncodes.map { it.first })
            .mapNotNull { entry ->
                File(device.mountDir, entry.path.drop(1)).parentFile?.let(::canonicalPathOf)
            }
            .toSet()

    /** Canonical path, so case/symlink spellings of the same directory cannot miss the protected set. */
    fun canonicalPathOf(file: File): String =
        runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    /**
     * Removes empty sync folders under [root]. [forcedKeep] holds canonical paths never deleted.
     * When [playerDiffersFromLast] turns true the rest is skipped; the next pass finishes it.
     */
    fun prune(root: File, forcedKeep: Set<String> = emptySet(), playerDiffersFromLast: () -> Boolean = { false }) {
        pruneRecursive(root, forcedKeep, isRoot = true, isCancelled = playerDiffersFromLast)
    }

    /** Returns true when the folder should be kept (it, or any descendant, must not be deleted). */
    private fun pruneRecursive(
        dir: File,
        forcedKeep: Set<String>,
        isRoot: Boolean,
        isCancelled: () -> Boolean
    ): Boolean {
        // Cancelling reports "keep", so no folder on the path back up to the root is deleted
        // either.
        if (isCancelled()) return true
        // A directory that cannot be listed is kept rather than assumed empty.
        val children = dir.listFiles() ?: return true
        var keep = canonicalPathOf(dir) in forcedKeep
        for (child in children) {
            if (child.isDirectory) {
                if (pruneRecursive(child, forcedKeep, isRoot = false, isCancelled = isCancelled)) keep = true
            } else if (!child.name.startsWith("._") && child.name.lowercase() !in ignoredSidecarNames) {
                keep = true
            }
        }
        // Checked again after the children, so a cancel during the walk stops this folder's
        // deletion too.
        if (isCancelled()) return true
        // The root itself is never deleted, even when empty.
        if (!keep && !isRoot) {
            try {
                dir.deleteRecursively()
            } catch (e: Throwable) {
                // empty-folder cleanup is harmless; skip quietly
            }
        }
        return keep
    }

    /**
     * Removes a moved track's media-free leftover folders (only non-media sidecars), then its
     * now-empty artist folder — the exact folders a move may have emptied. Only collapses an
     * artist folder when it holds nothing else.
     */
    fun removeUnwantedFolders(changedParents: Set<File>) {
        for (folder in changedParents) {
            // A folder that is already gone lists as empty, so its artist folder still gets
            // checked.
            val items = folder.listFiles()?.toList() ?: emptyList()
            // Audio extensions and any file other than a known sidecar, such as cover art, count as
            // media; only sidecars let the folder go.
            val hasMedia = items.any { child ->
                !child.name.startsWith("._") &&
                    (child.extension.lowercase() in mediaExtensions || child.name.lowercase() !in ignoredSidecarNames)
            }
            val hasSubfolder = items.any { it.isDirectory }
            if (hasMedia || hasSubfolder) continue  // still holds tracks or sub-albums — not dead
            try {
                folder.deleteRecursively()
            } catch (e: Throwable) {
                // cleanup only — a folder that cannot be removed stays harmless
            }
            // When the sole album folder goes, collapse its artist folder too.
            val artist = folder.parentFile ?: continue
            // Any other remaining entry, including art or a playlist, keeps the artist folder.
            // ".DS_Store" is matched with exact case here.
            val rest = artist.listFiles()?.filter { !it.name.startsWith("._") && it.name != ".DS_Store" } ?: emptyList()
            if (rest.isEmpty()) {
                try {
                    artist.deleteRecursively()
                } catch (e: Throwable) {
                    // cleanup only
                }
            }
        }
    }

    /**
     * Phases 1-2: resolves the scope, plans against the device and reads the playlists to ship.
     * Nothing is written here, so [RockboxSyncPreview] can be shown first.
     */
    suspend fun buildSyncPlan(
        selection: RockboxSyncSelection,
        api: SubsonicApi,
        device: RockboxDevice,
        settings: RockboxSendSettings,
        onProgress: (RockboxSyncActivity) -> Unit
    ): RockboxSyncPreview {
        val resolution = resolveSelectedTracks(selection, api) { albumCount ->
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.READING_LIBRARY, done = albumCount))
        }
        val selectedTracks = resolution.tracks
        val scopeItems = selectedTracks.map { RockboxSyncScopeItem(it.id, buildTrackPath(it, settings)) }
        val tracksByID = selectedTracks.associateBy { it.id }
        val manifestFile = SyncManifestStore.configFile(device)
        val (manifest, loadedCorrupt) = SyncManifestStore.load(manifestFile)
        onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.CHECKING_FILES, total = manifest.size))
        val existingPaths = withContext(Dispatchers.IO) { findExistingPaths(device, manifest) }
        onProgress(RockboxSyncActivity(
            RockboxSyncActivity.SyncPhase.CHECKING_FILES,
            done = manifest.size,
            total = manifest.size
        ))

        // Removals only on a trusted base: the mode switch on, a manifest that loaded cleanly and
        // a complete resolve. Otherwise the plan adds only.
        val allowRemovals = selection.removeOutOfScope && !loadedCorrupt && resolution.isComplete
        val plan = SyncPlanner.plan(
            scope = scopeItems,
            format = RockboxTranscodeResolver.formatName(settings),
            manifest = manifest,
            onDevicePaths = existingPaths,
            removeStale = allowRemovals
        )

        // Full-library mode ships every playlist on the server along.
        val sourcePlaylistIDs = if (!selection.entireLibrary) selection.playlistIDs.toList()
        else runCatching { api.fetchPlaylists().map { it.id } }.getOrDefault(emptyList())
        onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.READING_PLAYLISTS, total = sourcePlaylistIDs.size))
        val playlistTracks = ArrayList<Pair<String, List<Track>>>()
        sourcePlaylistIDs.forEachIndexed { i, id ->
            runCatching {
                // A playlist that fails to load is left out silently, while progress still
                // advances.
                val (playlist, tracks) = api.fetchPlaylistWithTracks(id)
                playlistTracks.add(playlist.name to tracks)
            }
            onProgress(RockboxSyncActivity(
                RockboxSyncActivity.SyncPhase.READING_PLAYLISTS,
                done = i + 1,
                total = sourcePlaylistIDs.size
            ))
        }

        return RockboxSyncPreview(
            summary = RockboxSyncSummary(
                addCount = plan.adds.size,
                reEncodeCount = plan.reEncodes.size,
                moveCount = plan.moves.size,
                removeCount = plan.removes.size,
                skipCount = plan.skips.size
            ),
            plan = plan,
            tracksByID = tracksByID,
            playlistTracks = playlistTracks,
            manifestCorrupt = loadedCorrupt,
            scopeComplete = resolution.isComplete
        )
    }

    /**
     * Phase 3: applies a confirmed [preview], then writes its playlists.
     *
     * @param onTracksReady hands the caller the tracks to write (adds + re-encodes) together with
     *   the old paths of the re-encoded ones.
     */
    suspend fun executePlan(
        preview: RockboxSyncPreview,
        device: RockboxDevice,
        settings: RockboxSendSettings,
        selection: RockboxSyncSelection,
        serverName: String,
        username: String,
        skipPolicyLabel: String,
        onTracksReady: (ready: List<Track>, writeKeys: Map<String, String>) -> Unit,
        onPlaylistWritten: (playlistName: String, tracks: List<Track>) -> Unit,
        onProgress: (RockboxSyncActivity?) -> Unit,
        generation: () -> Int
    ): RockboxSyncOutcome = withContext(Dispatchers.IO) {
        val plan = preview.plan
        val manifestFile = SyncManifestStore.configFile(device)
        // The manifest is reloaded rather than taken from the preview, so the recorded moves and
        // removals apply to what is on the device now.
        val (loadedManifest, loadedCorrupt) = SyncManifestStore.load(manifestFile)
        val manifest = loadedManifest.toMutableMap()
        // Removals need both the manifest the preview was planned on and the one reloaded here to
        // be clean; otherwise planned removes are left on the device and reported as retained.
        val removeFromDevice = !preview.manifestCorrupt && !loadedCorrupt
        var removed = 0
        val counts = RockboxSyncPlanCounts(
            moves = plan.moves.size,
            removes = if (removeFromDevice) plan.removes.size else 0,
            playlists = preview.playlistTracks.size
        )
        val changedFolders = HashSet<File>()
        if (plan.moves.isNotEmpty()) {
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.MOVING_TRACKS, total = plan.moves.size, plan = counts))
        }
        var moved = 0
        for ((track, oldPath) in plan.moves) {
            val src = File(device.mountDir, oldPath.drop(1))
            val dst = File(device.mountDir, track.path.drop(1))
            // A source that is already missing is skipped entirely: no manifest update and not
            // counted as moved.
            if (src.exists()) {
                dst.parentFile?.mkdirs()
                // A non-empty file already at the destination wins: the source is deleted instead
                // of renamed, and the manifest still points at the destination.
                val sameFile = src.path.equals(dst.path, ignoreCase = true)
                var renamed = true
                if (dst.length() > 0L && !sameFile) {
                    src.delete()   // already there — drop the stale file
                } else {
                    // A zero-length leftover at the destination is cleared first, since renameTo
                    // may fail when the target exists.
                    if (dst.exists() && !sameFile) dst.delete()
                    renamed = try { src.renameTo(dst) } catch (e: Throwable) { false /* keeps the old name */ }
                }
                if (!renamed) continue
                val srcCover = File(src.parentFile, "cover.jpg")
                val dstCover = File(dst.parentFile, "cover.jpg")
                // The cover is copied before the source folder is tidied, so the new album folder
                // keeps its art; an existing destination cover is never replaced.
                if (srcCover.exists() && !dstCover.exists()) runCatching { srcCover.copyTo(dstCover) }
                src.parentFile?.let { changedFolders += it }
                manifest[track.trackID] = RockboxSyncManifestEntry(
                    path = track.path,  // record the NEW path the move produced
                    format = RockboxTranscodeResolver.formatName(settings)
                )
                moved++
                if (moved % 25 == 0) {
                    onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.MOVING_TRACKS, done = moved, total = plan.moves.size, plan = counts))
                }
            }
        }
        // Runs once after every move, so a folder emptied by several moves is checked only after
        // all have happened.
        removeUnwantedFolders(changedFolders)
        val writableTracks = plan.adds + plan.reEncodes.map { it.first }
        // Only tracks found in the preview's lookup are handed on, and this count becomes the
        // reported added total.
        val reEncodeTracks = writableTracks.mapNotNull { preview.tracksByID[it.trackID] }
        val readyWriteKeys = plan.reEncodes.associate { (track, oldPath) ->
            track.trackID to oldPath
        }

        if (removeFromDevice && plan.removes.isNotEmpty()) {
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.REMOVING_TRACKS, total = plan.removes.size, plan = counts))
            plan.removes.forEachIndexed { index, trackRelativePath ->
                val deleted = runCatching { File(device.mountDir, trackRelativePath.drop(1)).delete() }.getOrDefault(false)
                // Only deletes that actually succeeded are counted.
                if (deleted) removed++
                if ((index + 1) % 25 == 0) {
                    onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.REMOVING_TRACKS, done = index + 1, total = plan.removes.size, plan = counts))
                }
            }
            // Final report so the bar reaches the total when the count is not a multiple of 25.
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.REMOVING_TRACKS, done = plan.removes.size, total = plan.removes.size, plan = counts))
        }

        if (removeFromDevice) {
            val removedRelativePaths = plan.removes.toSet()
            // Entries are dropped by planned path whether or not the file delete succeeded; the
            // manifest then treats those tracks as gone.
            manifest.entries.removeIf { it.value.path in removedRelativePaths }
        }
        // A manifest that loaded corrupt is never overwritten, so in that case the new paths
        // recorded for moves are not persisted.
        if (!loadedCorrupt) SyncManifestStore.save(manifest, manifestFile)

        // Persist the settings and outcome of this sync. Failure here is non-fatal.
        runCatching {
            val configFile = SyncConfigStore.configFile(device)
            val existingConfig = SyncConfigStore.load(configFile)
            val selectionConfig = RockboxSyncConfig.fromSelection(selection)
            SyncConfigStore.save(
                selectionConfig.copy(
                    serverURL = serverName,
                    serverUsername = username,
                    format = settings.subsonicFormat,
                    bitrate = if (settings.subsonicFormat == "raw") null else settings.bitrateKbps,
                    artSize = settings.artSizePx,
                    lastSyncAt = OffsetDateTime.now().toString(),
                    lastSyncAdded = plan.adds.size,
                    lastSyncRemoved = if (removeFromDevice) plan.removes.size else 0,
                    lastSyncReEncoded = plan.reEncodes.size,
                    trackCount = manifest.size,
                    deviceModel = existingConfig?.deviceModel,
                    deviceSerial = existingConfig?.deviceSerial,
                    autoSyncApproved = existingConfig?.autoSyncApproved
                ),
                configFile
            )
        }

        // Called only after the manifest and config are saved, and only when there is something to
        // write.
        if (reEncodeTracks.isNotEmpty()) onTracksReady(reEncodeTracks, readyWriteKeys)

        // Playlists come from the same resolution as the tracks.
        if (preview.playlistTracks.isNotEmpty()) {
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.WRITING_PLAYLISTS, total = preview.playlistTracks.size, plan = counts))
        }
        preview.playlistTracks.forEachIndexed { index, (name, tracks) ->
            onPlaylistWritten(name, tracks)
            onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.WRITING_PLAYLISTS, done = index + 1, total = preview.playlistTracks.size, plan = counts))
        }
        // Prune emptied folders, keeping those of written tracks; stops once a newer sync starts.
        onProgress(RockboxSyncActivity(RockboxSyncActivity.SyncPhase.TIDYING_FOLDERS, plan = counts))
        val gen = generation()
        // Folders of added and re-encoded tracks are kept even when they hold no file yet; the
        // prune stops as soon as the generation moves past the one captured above.
        RockboxSyncer.prune(device.musicDir, collectFolderKeys(plan, device)) { generation() != gen }

        onProgress(null)
        RockboxSyncOutcome(
            removed = removed,
            moved = moved,
            enqueuedTracks = reEncodeTracks.size,
            deletionsSkipped = if (removeFromDevice) 0 else plan.removes.size
        )
    }
}
