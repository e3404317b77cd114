package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.LibraryDoctorFileSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsLocatedFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Desktop file source: the scanned library is a plain folder on this machine.
 *
 * @property root the scan root the relative paths are read under. Located files are reported
 * with paths relative to this root, not absolute ones.
 *
 * [listFiles] lists a folder's names; [readFile] reads a file's bytes, skipping files over
 * 20,000,000 bytes.
 */
class FolderLibraryReader internal constructor(
    root: Path,
) : LibraryDoctorFileSource {

    private val root: Path = root
    private val index: LibraryFileResolver = LibraryFileResolver(root)
    /**
     * Normalized so startsWith compares path elements with "." and ".." already resolved.
     */
    private val absoluteRoot: Path = root.toAbsolutePath().normalize()

    override fun locate(fileName: String?): LibraryDoctorLyricsLocatedFile? {
        val found = index.locate(fileName) ?: return null
        // If the path cannot be parsed, the match is returned as found.
        val absolute = runCatching { Paths.get(found.audioPath).toAbsolutePath().normalize() }.getOrNull()
            ?: return found
        if (!absolute.startsWith(absoluteRoot)) return found // defensive: never leak an absolute path
        // Joined with "/" whatever the OS separator: root /music and /music/A/b.flac give
        // "A/b.flac".
        val relative = absoluteRoot.relativize(absolute).joinToString("/") { it.toString() }
        return found.copy(relativePath = relative) // relative to the scan root
    }

    override fun listFiles(relativePath: String): List<String>? {
        val dir = resolve(relativePath) ?: return null
        // Files.list holds a directory handle until closed, hence use. Any failure, including a
        // path that is not a directory, gives null.
        return runCatching { Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList() } }.getOrNull()
    }

    override fun readFile(relativePath: String): ByteArray? {
        val file = resolve(relativePath) ?: return null
        val size = runCatching { Files.size(file) }.getOrNull() ?: return null // null = unreadable/missing
        // The size is checked before reading, so an oversized file is never loaded. Exactly
        // 20,000,000 bytes is still read.
        if (size > 20_000_000L) return null // oversized: skip
        return runCatching { Files.readAllBytes(file) }.getOrNull()
    }

    /**
     * Resolve a relative path under the scan root: an empty path names the root itself; anything
     * else goes through [LibraryScanViewModel.resolve], which may answer null.
     */
    private fun resolve(relativePath: String): Path? = if (relativePath.isEmpty()) {
        root
    } else {
        LibraryScanViewModel.resolveSafely(relativePath, root)
    }
}
