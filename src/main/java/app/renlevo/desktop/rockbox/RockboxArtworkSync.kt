/*
 * Scans an attached player's music folder for album folders that hold audio but no cover file, and
 * writes a `cover.jpg` into each one it can find art for. The public entry point picks one of two
 * scans: a plain artist/album folder walk, or a manifest-first path that matches scanned tracks to
 * server albums through a resolver. Both paths look up art on the Subsonic server first and fall
 * back to an online cover search. Both then publish progress through one shared state flow, which
 * also blocks a second run while one is unfinished.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.api.BasicAuthInterceptor
import app.renlevo.android.api.HeaderInterceptor
import app.renlevo.android.api.ServerFallbackInterceptor
import app.renlevo.android.api.TrustManagerLoader
import app.renlevo.android.api.UserAgentInterceptor
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.librarydoctor.CoverArtFetcher
import app.renlevo.desktop.ApiClientFactory
import app.renlevo.desktop.ArtworkCache
import app.renlevo.desktop.librarydoctor.LibraryHttpFetcher

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Adds cover art to a Rockbox player's albums that don't have any.
 *
 * Only writes a new `cover.jpg` into album folders that have no cover file
 * yet; the player picks it up on its next "Update Database" run.
 */
class RockboxArtworkSync(
    private val httpClient: OkHttpClient = TrustManagerLoader.applyTlsConfig(
        OkHttpClient.Builder(),
        keyManager = ApiClientFactory.client,
    )
        .addInterceptor(HeaderInterceptor { ArtworkCache.serverConfigProvider() })
        .addInterceptor(BasicAuthInterceptor())
        .addInterceptor(UserAgentInterceptor())
        .addInterceptor(ServerFallbackInterceptor({ ArtworkCache.serverConfigProvider() }))
        .build(),
) {

    // Stays null until the first run, then holds the latest progress; each update replaces the
    // whole snapshot.
    private val mutableState = MutableStateFlow<RockboxSyncbackProgress?>(null)
    val state: StateFlow<RockboxSyncbackProgress?> = mutableState

    // A null state means no run has started yet, so this counts as not in progress.
    val isInProgress: Boolean
        get() {
            val current = mutableState.value ?: return false
            return !current.finished
        }

    suspend fun addMissingCovers(device: RockboxDevice, api: SubsonicApi, mode: FolderMode, folderTemplate: String) {
        // Returns at once while an earlier run's last snapshot is still unfinished.
        if (isInProgress) return
        val strategy = TrackPathParser.strategyFor(mode)
        // Only the manifest-first strategy takes the track-resolving path; every other strategy
        // uses the folder walk below.
        if (strategy is TrackPathParser.FolderStrategy.ManifestFirst) {
            fetchAlbumCovers(device, api, folderTemplate, strategy.parseTemplate)
            return
        }
        val albumsToFix = mutableListOf<AlbumTarget>()
        for ((artistDir, dir) in listAlbumDirs(device.musicDir)) {
            // A null listing, such as an unreadable folder, is treated as empty, so that folder is
            // skipped as having no audio.
            val files = dir.listFiles()?.filter { !it.name.startsWith("._") } ?: emptyList()
            val hasAudio = files.any { it.extension.lowercase() in audioExtensions }
            if (!hasAudio) continue
            // Names are lowercased before the lookup, so a file named `Cover.JPG` still counts as
            // an existing cover.
            val hasCover = files.any { it.name.lowercase() in coverFileNames }
            if (hasCover) continue
            // The artist and album search terms come straight from the folder names.
            albumsToFix.add(AlbumTarget(artist = artistDir.name, album = dir.name, folder = dir))
        }
        if (albumsToFix.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0, finished = true,
                summary = "Every album on this player already has cover art."
            )
            return
        }

        var added = 0
        var notFound = 0
        var failed = 0
        for ((index, album) in albumsToFix.withIndex()) {
            // `processed` is the zero-based index, so it counts albums already finished before the
            // current one.
            mutableState.value = RockboxSyncbackProgress(
                total = albumsToFix.size, processed = index,
                currentName = "${album.artist} : ${album.album}",
            )
            // The server search runs first; the online search runs only when that gives no bytes.
            val cover = loadCoverForAlbum(api, album) ?: searchAlbumArt(album.artist, album.album)
            // Payloads of 512 bytes or fewer count as not found, so the loop writes nothing for
            // them.
            if (cover != null && cover.size > 512) {
                try {
                    File(album.folder, "cover.jpg").writeBytes(cover)
                    added++
                } catch (e: Throwable) { failed++ }
            } else {
                notFound++
            }
        }

        mutableState.value = RockboxSyncbackProgress(
            total = albumsToFix.size,
            processed = albumsToFix.size,
            finished = true,
            summary = buildString {
                // For example, 3 added, 1 not found and 0 failed gives "Added artwork to 3 albums,
                // 1 not found. Run Update Database…".
                append("Added artwork to $added albums")
                if (notFound > 0) append(", $notFound not found")
                if (failed > 0) append(", $failed could not be written to the player")
                append(". Run Update Database on the player so it picks up the covers.")
            },
        )
    }

    private suspend fun fetchAlbumCovers(device: RockboxDevice, api: SubsonicApi, folderTemplate: String, useTemplate: Boolean) {
        val tracksByFolder = mutableMapOf<File, MutableList<RockboxDeviceAudioFile>>()
        for (track in LibraryScanner.scan(device.musicDir)) {
            // Tracks are grouped by parent folder, so each folder is treated as one album.
            tracksByFolder.getOrPut(track.file.parentFile) { mutableListOf() }.add(track)
        }
        val albumsToFix = tracksByFolder.filter { (dir, _) ->
            val names = dir.listFiles()?.map { it.name.lowercase() } ?: emptyList()
            names.none { it in coverFileNames }
        }.toList().sortedWith(compareBy { it.first.path })
        if (albumsToFix.isEmpty()) {
            mutableState.value = RockboxSyncbackProgress(
                total = 0, finished = true,
                summary = "Every album on this player already has cover art."
            )
            return
        }

        // One resolver is built per run and reused for every folder.
        val resolver = TrackResolver(api, TrackResolver.buildPathMap(device), folderTemplate, useTemplate)
        var added = 0
        var notFound = 0
        var failed = 0
        for ((index, entry) in albumsToFix.withIndex()) {
            val (dir, tracks) = entry
            mutableState.value = RockboxSyncbackProgress(
                total = albumsToFix.size, processed = index,
                currentName = dir.name,
            )

            // Resolve the folder's album from its tracks (stopping at the first track that
            // can't be resolved), then fetch its cover by coverArtId, falling back to an
            // online cover search.
            val albumIds = ArrayList<String?>()
            for (track in tracks) {
                // The break means `albumIds` can end up shorter than `tracks`, which is why the
                // real track count is passed to `commonValue` separately.
                val resolved = resolver.resolveEntry(track) ?: break
                albumIds.add(resolved.albumId)
            }
            // When `commonValue` yields no id, no album is loaded and the folder falls through as
            // not found.
            val resolvedAlbum = TrackPathParser.commonValue(tracks.size, albumIds.filterNotNull()).let { albumId ->
                if (albumId != null) resolver.loadAlbumWithTracks(albumId) else null
            }
            // An album-level cover id wins; otherwise the first track's id is used, and with
            // neither only the online search runs.
            val cover: ByteArray? = resolvedAlbum?.let { (album, coverTracks) ->
                val coverArtId = album.coverArtId ?: coverTracks.firstOrNull()?.coverArtId
                (if (coverArtId != null) downloadCover(api, coverArtId) else null)
                    ?: searchAlbumArt(album.artist ?: "", album.name)
            }
            // This uses the same 512-byte threshold as the folder-walk path.
            if (cover != null && cover.size > 512) {
                try {
                    File(dir, "cover.jpg").writeBytes(cover)
                    added++
                } catch (e: Throwable) { failed++ }
            } else {
                notFound++
            }
        }

        mutableState.value = RockboxSyncbackProgress(
            total = albumsToFix.size,
            processed = albumsToFix.size,
            finished = true,
            summary = buildString {
                append("Added artwork to $added albums")
                if (notFound > 0) append(", $notFound not found")
                if (failed > 0) append(", $failed could not be written to the player")
                append(". Run Update Database on the player so it picks up the covers.")
            },
        )
    }

    private suspend fun loadCoverForAlbum(api: SubsonicApi, album: AlbumTarget): ByteArray? {
        val found = searchAlbum(api, album.artist, album.album)
        // Null when the search finds no album or the album has no cover id.
        val coverArtId = found?.coverArtId ?: return null
        return downloadCover(api, coverArtId)
    }

    // This is a blocking call, not a suspend function, and it runs on the calling coroutine's
    // thread.
    private fun downloadCover(api: SubsonicApi, coverArtId: String): ByteArray? {
        return try {
            val request = Request.Builder().url(api.getCoverArtUrl(coverArtId, size = 600)).build()
            // `use` closes the response whichever branch runs; any status other than 200 yields
            // null.
            httpClient.newCall(request).execute().use { response ->
                if (response.code != 200) null else response.body?.bytes()
            }
        } catch (e: Throwable) { null }
    }

    // `isValid` applies the same 512-byte threshold that the callers check before writing.
    private suspend fun searchAlbumArt(albumArtist: String, album: String): ByteArray? {
        val result = CoverArtFetcher.resolveCover(
            artist = albumArtist,
            album = album,
            maxSize = 500,
            userAgent = "RenleVo/1.0 ( https://music-app.example )",
            fetch = LibraryHttpFetcher.httpFetcher(httpClient),
            beforeRequest = LibraryHttpFetcher.delayBetweenRequests,
            isValid = { it.size > 512 },
        )
        // Any result other than `Found` becomes null, and the caller counts that as not found.
        return (result as? CoverArtFetcher.CoverArtResult.Found)?.data
    }
}
