package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * "Copy iPod playlists to Navidrome": reads every playlist file off the iPod's
 * `Playlists` folder and copies it to the connected Navidrome as a playlist
 * containing the tracks that match.
 *
 * Matching rides on [SyncManifestStore]: entries are resolved to server song ids
 * through the manifest written by the last library sync. Entries that do not
 * resolve are skipped and counted; a playlist matching nothing is not created at all.
 *
 * The iPod's playlist files are only read, never written to.
 */
public class IpodPlaylistImporter {

    private val mutableState = MutableStateFlow<RockboxSyncbackProgress?>(null)
    public val state: StateFlow<RockboxSyncbackProgress?> = mutableState

    /**
     * A null state means no import has run yet, which counts as not in progress.
     */
    public val isInProgress: Boolean get() = mutableState.value?.let { !it.finished } == true

    /**
     * Reads, resolves and uploads every playlist file. Best-effort per playlist: a
     * create/replace failure marks that playlist failed and continues. The outcome
     * is published through [state].
     */
    public suspend fun importPlaylists(
        device: RockboxDevice,
        api: SubsonicApi,
    ) {
        // A call made while an import is still running returns without touching state.
        if (isInProgress) return
        // A missing or unlistable folder yields null from listFiles and falls through to the "no
        // playlists" result. Extensions match in any case, so "MIX.M3U" is included. Sorting by
        // lowercased name fixes the processing order.
        val playlistFiles = device.playlistsDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in setOf("m3u8", "m3u") }
            ?.sortedWith(compareBy<File> { it.name.lowercase() })
            .orEmpty()
        if (playlistFiles.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0,
                finished = true,
                summary = "No playlists found on this iPod (no .m3u8 or .m3u files in the Playlists folder).",
            )
            return
        }
        // Match entries back to server song ids through what the last sync wrote.
        // An unreadable manifest is reported separately from a missing one.
        val (manifest, unreadable) = SyncManifestStore.load(
            SyncManifestStore.configFile(device),
        )
        if (unreadable) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0,
                finished = true,
                summary = "The sync manifest on this iPod is unreadable, so playlist entries cannot be matched to your server. Run a library Sync first, then try again.",
            )
            return
        }
        // A manifest that loads but has no entries gets the same message as a missing one.
        if (manifest.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0,
                finished = true,
                summary = "No sync manifest found on this iPod. Playlist entries are matched through your last library Sync; run Sync first, then try again.",
            )
            return
        }

        // Server playlists are fetched once and mutated locally as playlists are
        // created, so two same-named files on the iPod cannot both try to create.
        val serverPlaylists = runCatching { api.fetchPlaylists() }
            .getOrElse {
                mutableState.value = RockboxSyncbackProgress(
                    total = 0,
                    finished = true,
                    summary = "Could not load your server playlists. Nothing was copied.",
                )
                return
            }
            .map { RockboxLibraryMatcher.ServerPlaylistSummary(it.id, it.name, it.comment) }
            .toMutableList()

        val manifestLookup = RockboxLibraryMatcher.ManifestIndex(manifest)
        var created = 0
        var updated = 0
        var alreadyInSync = 0
        var noMatch = 0
        var failed = 0
        val lines = ArrayList<String>()

        // processed counts the files finished before this one, so the third of five files shows 2
        // of 5.
        playlistFiles.forEachIndexed { index, file ->
            mutableState.value = RockboxSyncbackProgress(
                total = playlistFiles.size,
                processed = index,
                currentName = file.nameWithoutExtension,
            )
            // An unreadable file is read as empty, so it ends up counted under "no tracks
            // matched", not under failed.
            val text = runCatching { file.readText() }.getOrDefault("")
            val entries = RockboxLibraryMatcher.parsePlaylistPaths(text)
            val (songIds, unmatched) = manifestLookup.partitionMatched(entries)
            val name = file.nameWithoutExtension
            if (songIds.isEmpty()) {
                noMatch++
                lines += "$name: no tracks matched"
                return@forEachIndexed
            }
            when (val target = RockboxLibraryMatcher.resolvePlaylistTarget(name, serverPlaylists)) {
                is RockboxLibraryMatcher.PlaylistTarget.Update -> {
                    val currentIds = runCatching {
                        api.fetchPlaylistWithTracks(target.playlistId)
                    }.getOrNull()?.second?.map { it.id }
                    // Lists are compared in order, so the same tracks in a different order still
                    // count as a change and get replaced. A failed fetch gives null, which never
                    // equals songIds, so the playlist is replaced rather than skipped.
                    if (currentIds == songIds) {
                        alreadyInSync++
                        lines += "$name: already on server"
                    } else {
                        runCatching {
                            api.replacePlaylistTracks(target.playlistId, songIds)
                        }.onSuccess {
                            updated++
                            lines += "$name: updated, ${songIds.size} of ${entries.size} tracks matched"
                        }.onFailure {
                            failed++
                            lines += "$name: failed"
                        }
                    }
                }
                is RockboxLibraryMatcher.PlaylistTarget.Create -> {
                    val newId = runCatching {
                        api.createPlaylist(target.name, songIds)
                    }.getOrNull()
                    if (newId != null) {
                        // Tagging the new playlist is best-effort; it counts as created either way.
                        runCatching {
                            api.updatePlaylistDetails(newId, comment = "Imported from iPod")
                        }
                        // Recording the new playlist here makes a later file with the same name
                        // resolve to Update against it, not to a second Create.
                        serverPlaylists += RockboxLibraryMatcher.ServerPlaylistSummary(
                            newId, target.name, "Imported from iPod",
                        )
                        created++
                        lines += "$name: created as \"${target.name}\", ${songIds.size} of ${entries.size} tracks matched"
                    } else {
                        failed++
                        lines += "$name: failed"
                    }
                }
            }
            // This line is added whatever the outcome above, including a failed create or replace.
            if (unmatched.isNotEmpty()) {
                lines += "$name: ${unmatched.size} entries did not match a server track"
            }
        }

        val summary = buildList {
            if (created > 0) add("Created $created playlists on your Navidrome")
            if (updated > 0) add("updated $updated")
            if (alreadyInSync > 0) add("$alreadyInSync already in sync (skipped)")
            if (noMatch > 0) add("$noMatch had no matching tracks")
            if (failed > 0) add("$failed failed")
        }.ifEmpty { listOf("Nothing to copy") }.joinToString(", ")

        // Playlists that were already in sync are excluded from imported. Only created and updated
        // ones count.
        mutableState.value = RockboxSyncbackProgress(
            total = playlistFiles.size,
            processed = playlistFiles.size,
            finished = true,
            summary = summary,
            lines = lines,
            imported = created + updated,
        )
    }
}
