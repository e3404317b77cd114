package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorLocator
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsLocatedFile
import app.renlevo.android.model.librarydoctor.PathMatcher
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Maps a recorded path onto the file actually present under the library [root], and
 * returns it with the listing of its folder.
 *
 * Directory listings are cached per directory, so resolving many files in one folder
 * lists that folder only once.
 */
internal class LibraryFileResolver(
    private val root: Path,
) : LibraryDoctorLocator {
    /**
     * Keyed by directory path. Entries are never removed, so a folder's listing is the one taken
     * at its first lookup.
     */
    private val directoryCache = HashMap<String, List<String>>()

    override fun locate(expectedPath: String?): LibraryDoctorLyricsLocatedFile? {
        val resolved = PathMatcher.resolveAny(
            listOf(expectedPath),
            root.toString(),
            predicate = { fileExists(it) },
            list = { listPath(it) },
        ) ?: return null
        val path = Paths.get(resolved)
        // A path with no parent folder has no listing to return.
        val directory = path.parent ?: return null
        // Locked so concurrent calls share one map; listing happens while the lock is held.
        val listing = synchronized(directoryCache) {
            directoryCache.getOrPut(directory.toString()) {
                // An unlistable folder is cached as empty and not listed again.
                listDirectory(directory) ?: emptyList()
            }
        }
        // The full path always uses `/`, whatever the platform separator.
        return LibraryDoctorLyricsLocatedFile(normalizeSeparators(path.toString()), TrackScanner.relativePath(path, root), listing)
    }

    private fun listDirectory(directory: Path): List<String>? =
        runCatching { Files.list(directory).use { stream -> stream.map(::fileNameOf).toList() } }.getOrNull()

    private fun fileExists(path: String): Boolean =
        runCatching { Files.exists(Paths.get(path)) }.getOrDefault(false)

    private fun listPath(path: String): List<String>? = listDirectory(Paths.get(path))

    private fun fileNameOf(path: Path): String = path.fileName.toString()

    internal companion object {
        /** Replaces [separator] in [value] with `/`. */
        fun normalizeSeparators(value: String, separator: Char = File.separatorChar): String =
            if (separator == '/') value else value.replace(separator, '/')
    }
}
