package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track
import java.io.File

/**
 * Builds and loads local [Track]s from a Rockbox device. Local files get an
 * `rbxlocal:<absolute path>` id.
 */
object RockboxTracks {
    /**
     * Title and track number come from the file name alone. Artist and album are used as given and
     * may be null.
     */
    fun trackFromFile(file: File, artist: String?, album: String?): Track {
        val split = TitleSplitter.split(file.nameWithoutExtension)
        return Track(
            id = "rbxlocal:" + file.absolutePath,
            title = split.title,
            album = album,
            artist = artist,
            trackNumber = split.track,
        )
    }

    /** Loads an album's audio files in name order, skipping `._` files; empty if the folder can't be listed. */
    fun scanFolder(album: RockboxAlbumItem): List<Track> =
        album.folder.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in RockboxLibraryScanner.AUDIO_EXTENSIONS }
            ?.filterNot { it.name.startsWith("._") }
            ?.sortedWith(FileNameComparator())
            ?.map { trackFromFile(it, album.artist, album.album) }
            ?: emptyList()

    /** Builds play-ready tracks from song entries whose subtitle reads `artist · album`. */
    fun tracksFromEntries(songs: List<RockboxSongItem>): List<Track> =
        songs.map { song ->
            val parts = song.subtitle.split(" · ", limit = 2)
            // Without the separator only the artist is set and album is null. Limit 2 keeps any
            // later separator inside the album.
            trackFromFile(song.file, parts.getOrNull(0), parts.getOrNull(1))
        }

    /** Resolves a playlist's on-device paths to play-ready tracks, skipping missing or non-audio files. */
    fun loadPlaylist(playlist: RockboxPlaylistItem, device: RockboxDevice): List<Track> =
        RockboxLibraryMatcher.parsePlaylistPaths(playlist.file.runCatching { readText() }.getOrDefault(""))
            .mapNotNull { onDevicePath ->
                val file = File(device.mountDir, onDevicePath.drop(1))
                if (!file.isFile || file.extension.lowercase() !in RockboxLibraryScanner.AUDIO_EXTENSIONS) return@mapNotNull null
                // Playlist lines are .../<Artist>/<Album>/<Title>.ext on the device.
                val segments = onDevicePath.split("/").filter { it.isNotEmpty() }
                // For /Music/A/B/t.mp3 the segments are Music, A, B, t.mp3, giving artist A and
                // album B. With fewer segments the negative index yields null.
                trackFromFile(file, segments.getOrNull(segments.size - 3), segments.getOrNull(segments.size - 2))
            }

    /**
     * This is plain case-sensitive string order, so "10.mp3" sorts before "2.mp3".
     */
    private class FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
    }
}
