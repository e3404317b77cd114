package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import app.renlevo.android.model.Track

/**
 * Resolves the device's audio files to library tracks.
 *
 * Files whose sanitized device path appears in the path map are fetched by their
 * exact track ID. Otherwise, when enabled, the file's album folder readings are
 * resolved to library albums and the file is matched against their tracks.
 *
 * Tracks, albums and album IDs are cached per resolver, so each is searched or
 * fetched at most once.
 */
class TrackResolver(
    private val api: SubsonicApi,
    private val pathsByKey: Map<String, String>,
    private val folderTemplate: String,
    private val parseTemplate: Boolean,
) {
    private val trackCache = HashMap<String, Track?>()
    private val albumCache = HashMap<String, Pair<Album, List<Track>>?>()
    private val albumIdCache = HashMap<String, String?>()

    suspend fun resolveEntry(entry: RockboxDeviceAudioFile): Track? {
        // Known path: exact ID
        pathsByKey[TrackPathParser.sanitize(entry.devicePath)]?.let { return fetchTrack(it) }

        // Otherwise: heuristic matching via album lookups
        if (!parseTemplate) return null
        // The last part is the file name. The preceding folders feed the album readings.
        val albumParts = entry.parts.dropLast(1)
        val albumTracks = ArrayList<Track>()
        // Tracks from every reading that resolves are pooled, then matched once against the full
        // file path.
        for (reading in TrackPathParser.parseAlbumReadings(folderTemplate, albumParts)) {
            val id = resolveAlbumId(reading) ?: continue
            val (_, songs) = loadAlbumWithTracks(id) ?: continue
            albumTracks.addAll(songs)
        }
        return TrackPathParser.findMatchingTrack(entry.parts, folderTemplate, albumTracks)
    }

    suspend fun loadAlbumWithTracks(albumId: String): Pair<Album, List<Track>>? {
        // Checked with 'in' so a cached null is returned without calling the API again.
        if (albumId in albumCache) return albumCache[albumId]
        // Any exception becomes null and is cached, so a failed album is never retried by this
        // resolver.
        val loaded = runCatching { api.getAlbumWithSongs(albumId) }.getOrNull()
        albumCache[albumId] = loaded
        return loaded
    }

    private suspend fun fetchTrack(trackId: String): Track? {
        if (trackId in trackCache) return trackCache[trackId]
        val track = runCatching { api.loadTrack(trackId) }.getOrNull()
        trackCache[trackId] = track
        return track
    }

    /** Library album ID for an artist/album reading, or null if none was found.
     *  Misses are cached too. */
    private suspend fun resolveAlbumId(reading: TrackPathParser.Reading): String? {
        val key = RockboxLibraryMatcher.artistAlbumKey(reading.artist, reading.album)
        if (key in albumIdCache) return albumIdCache[key]
        val id = searchAlbum(api, reading.artist, reading.album)?.id
        albumIdCache[key] = id
        return id
    }

    companion object {
        /** Device path -> track ID map built from the device's sync manifest. */
        fun buildPathMap(device: RockboxDevice): Map<String, String> {
            val (entries, _) = SyncManifestStore.load(SyncManifestStore.configFile(device))
            // Inverts entry key to path, giving the path-to-key direction that resolveEntry looks
            // up.
            return TrackPathParser.invertUnique(entries.mapValues { it.value.path })
        }

    }
}
