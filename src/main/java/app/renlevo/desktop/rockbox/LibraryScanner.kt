package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.Album
import java.io.File

/** Lowercase audio-file extensions the scanner accepts. */
internal val audioExtensions: Set<String> = RockboxLibraryScanner.AUDIO_EXTENSIONS

/** File names recognised as album cover art. */
internal val coverFileNames = setOf(
    "cover.jpg",
    "cover.png",
    "cover.jpeg",
    "folder.jpg",
    "folder.png",
)

/**
 * Walks a mounted iPod's music library and returns every audio file as a
 * [RockboxDeviceAudioFile], sorted by its device path.
 *
 * Skips hidden (dot-prefixed) files and folders.
 */
object LibraryScanner {
    /**
     * @param musicDir e.g. `/Volumes/<iPod>/Music`.
     */
    fun scan(musicDir: File): List<RockboxDeviceAudioFile> {
        // A missing or non-directory folder yields an empty list rather than an exception.
        if (!musicDir.isDirectory) return emptyList()
        return musicDir.walkTopDown()
            // Don't descend into hidden folders at any depth. The walk root
            // itself is exempt, so a dot-named music folder is still scanned.
            .onEnter { it == musicDir || !it.name.startsWith(".") }
            .filter(::isAudioFile)
            .map { toEntry(musicDir, it) }
            .sortedWith(PathComparator)
            .toList()
    }

    // onEnter only sees directories, so hidden files need their own check. Lowercasing lets
    // "Song.MP3" match.
    private fun isAudioFile(file: File): Boolean =
        file.isFile && !file.name.startsWith(".") &&
            file.extension.lowercase() in audioExtensions

    /**
     * Builds the entry for [file]: its parent folders relative to [musicDir]
     * plus its name without extension as display segments, and its path on
     * the device under `/Music/`.
     */
    private fun toEntry(musicDir: File, file: File): RockboxDeviceAudioFile {
        // Forward slashes on every OS keep the split below and devicePath correct on Windows.
        val relative = file.relativeTo(musicDir).invariantSeparatorsPath
        // For "Artist/Album/01 Song.mp3" this gives [Artist, Album, 01 Song] and devicePath
        // "/Music/Artist/Album/01 Song.mp3".
        val displaySegments = relative.split('/').dropLast(1) + file.nameWithoutExtension
        return RockboxDeviceAudioFile(
            file = file,
            parts = displaySegments,
            devicePath = "/Music/$relative",
        )
    }

    private object PathComparator : Comparator<RockboxDeviceAudioFile> {
        /**
         * String comparison is case-sensitive by UTF-16 code unit, so "Zed" sorts before "abba".
         */
        override fun compare(a: RockboxDeviceAudioFile, b: RockboxDeviceAudioFile): Int =
            a.devicePath.compareTo(b.devicePath)
    }
}

/**
 * Lists the non-hidden second-level folders under [root] as
 * (artist folder, album folder) pairs.
 */
internal fun listAlbumDirs(root: File): List<Pair<File, File>> {
    // listFiles returns null on an I/O error or a non-directory; both count as no folders.
    val artistDirs = root.listFiles()
        ?.filter { it.isDirectory && !it.name.startsWith(".") }
        ?: emptyList()
    return artistDirs.flatMap { artistDir ->
        val albumDirs = artistDir.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?: emptyList()
        albumDirs.map { artistDir to it }
    }
}

/** Page size of the album search. */
private const val ALBUM_SEARCH_CAP = 25

/**
 * Searches the server for [album] and matches the results against [artist]
 * and [album]. Returns the matched Album, or null when the search failed or
 * nothing matched.
 */
internal suspend fun searchAlbum(
    client: SubsonicApi,
    artist: String,
    album: String,
): Album? {
    // Any exception from loadSongs and a null result both end in null.
    val searchResult = runCatching {
        client.search(album, artistCount = 0, albumCount = ALBUM_SEARCH_CAP, songCount = 0)
    }.getOrNull() ?: return null

    return RockboxLibraryMatcher.findAlbum(artist, album, searchResult.albums)
}
