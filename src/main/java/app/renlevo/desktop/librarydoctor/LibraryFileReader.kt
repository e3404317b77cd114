package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.FileBytesSource
import app.renlevo.android.api.librarydoctor.LibraryDoctorLyricsLocatedFile
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Library Doctor's view of the disk: locating goes through [LibraryFileResolver], so
 * directory listings are cached; reading returns null instead of throwing when a file
 * cannot be read.
 */
internal class LibraryFileReader(
    root: Path,
) : FileBytesSource {
    /**
     * The listing cache lives as long as this reader.
     */
    private val resolver = LibraryFileResolver(root)

    override fun locate(expectedPath: String?): LibraryDoctorLyricsLocatedFile? = resolver.locate(expectedPath)

    override fun readFileBytes(path: String): ByteArray? =
        runCatching { Files.readAllBytes(Paths.get(path)) }.getOrNull()
}
